/*
 * Byte and file helpers for the launcher: reading a stream fully, hashing bytes to a lowercase hex
 * MD5, writing a file through a temporary copy, and listing files recursively. md5 passes its
 * digest to bytesToHexString, and writeWithMd5 uses md5 to name a file after its content before
 * handing the bytes to write.
 */
package com.melvetro.game.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamUtils {

    /**
     * Each byte is masked to 0 to 255 and padded to two digits, so {10, -1} gives 0aff; null or
     * empty input returns null instead of an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * The 16-byte digest always gives 32 hex characters; any exception is printed and yields null.
     */
    public static String md5(byte[] bytes) {
        MessageDigest md;
        try {
            byte[] buffer = new byte[1024];
            md = MessageDigest.getInstance("MD5");
            // 读取数据
            InputStream in = new ByteArrayInputStream(bytes);
            // 每读一次 指针会上移
            int len = 0;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                // 生成摘要
                md.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHexString(md.digest());
    }


    /**
     * Reads to end of stream in 1 MiB chunks and closes the input, so the caller's stream cannot
     * be reused afterwards.
     */
    public static byte[] read(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1048576];
        int read;
        while ((read = inputStream.read(buff)) >= 0)
            bos.write(buff, 0, read);
        inputStream.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * With keepMd5 set, an existing file of equal length and equal bytes is left alone and
     * reported as written. Otherwise the old file is deleted, the bytes go to name.tmp, and the
     * result is whether the rename onto the final name succeeded.
     */
    public static boolean write(File outFile, byte[] bytes, boolean keepMd5) throws Exception {
        if (outFile.exists()) {
            if (keepMd5 && outFile.length() == bytes.length && Arrays.equals(read(new FileInputStream(outFile)), bytes)) {
                return true;
            }
            outFile.delete();
        }
        File tempFile = new File(outFile.getAbsolutePath() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
        return tempFile.renameTo(outFile);
    }

    public static boolean writeWithMd5(File outFile, byte[] bytes) throws Exception {
        String hash = md5(bytes);
        // For example data.bin with hash h becomes data.bin.h, while a name already ending in .h
        // is kept; an existing file under that name is taken as the same content and not
        // rewritten.
        if (!outFile.getName().endsWith("." + hash)) {
            outFile = new File(outFile.getAbsolutePath() + "." + hash);
        }
        if (outFile.exists()) return true;
        return write(outFile, bytes, false);
    }

    /**
     * Walks depth-first and returns absolute paths of files only; directories themselves are not
     * listed.
     */
    public static List<String> getFiles(File dir) {
        List<String> returnFiles = new ArrayList<String>();
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                List<String> list = getFiles(file);
                returnFiles.addAll(list);
            } else {
                returnFiles.add(file.getAbsolutePath());
            }
        }
        return returnFiles;
    }
}
