/*
 * Tests the StreamUtils helpers on byte arrays, streams and real files in a TemporaryFolder. It
 * covers the hex and MD5 formatting, reading a whole stream, and the two write calls. write takes
 * a flag that leaves a file untouched when its content already matches. writeWithMd5 adds the
 * content hash to the file name. getFiles collects files from nested folders.
 */
package com.melvetro.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamUtilsTest {
    /**
     * The rule makes a fresh directory before each test and deletes it afterwards, so files from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hexPadsEachByteAndMd5IsLowerHex() throws Exception {
        // Each byte becomes exactly two lowercase hex digits: 0 gives 00, 0x0A gives 0a, and the
        // negative byte 0xFF gives ff, not a sign-extended ffffffff.
        assertEquals("000aff", StreamUtils.bytesToHexString(new byte[]{0, 0x0A, (byte) 0xFF}));
        // An empty array yields null rather than an empty string.
        assertNull(StreamUtils.bytesToHexString(new byte[0]));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StreamUtils.md5("abc".getBytes()));
        assertEquals("abc", new String(StreamUtils.read(new ByteArrayInputStream("abc".getBytes()))));
    }

    @Test
    public void writeKeepsIdenticalFileOnlyWithKeepMd5() throws Exception {
        File file = tmp.newFile("a.js");
        assertTrue(StreamUtils.write(file, "same".getBytes(), false));
        // A fixed old timestamp is set so the test can tell whether a later write touched the
        // file.
        file.setLastModified(1000_000L);
        // With the flag true and identical content, write still returns true but keeps the
        // timestamp, so the file was not rewritten.
        assertTrue(StreamUtils.write(file, "same".getBytes(), true));
        assertEquals(1000_000L, file.lastModified());
        assertTrue(StreamUtils.write(file, "same".getBytes(), false));
        // With the flag false, identical content is written again and the timestamp moves.
        assertFalse(file.lastModified() == 1000_000L);
        assertTrue(StreamUtils.write(file, "new".getBytes(), true));
        assertEquals("new", new String(Files.readAllBytes(file.toPath())));
        // No sibling with a .tmp suffix is left behind after a write.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void writeWithMd5AppendsTheHashOnce() throws Exception {
        // Files are named name.ext followed by a dot and the MD5 of the content.
        String hash = StreamUtils.md5("x".getBytes());
        assertTrue(StreamUtils.writeWithMd5(new File(tmp.getRoot(), "a.js"), "x".getBytes()));
        // A name that already ends in the content's hash is not given the hash a second time.
        assertTrue(StreamUtils.writeWithMd5(new File(tmp.getRoot(), "b.js." + hash), "x".getBytes()));
        assertEquals("x", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.js." + hash).toPath())));
        // File.list gives no fixed order, so the names are sorted before being compared.
        assertEquals(List.of("a.js." + hash, "b.js." + hash), List.of(tmp.getRoot().list()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void getFilesWalksSubFolders() throws Exception {
        // newFolder with two names creates the nested folder d/e.
        tmp.newFolder("d", "e");
        File deep = tmp.newFile("d/e/f.txt");
        File top = tmp.newFile("g.txt");
        List<String> files = StreamUtils.getFiles(tmp.getRoot());
        // getFiles returns absolute paths of files only, so the folders d and e are not counted.
        assertEquals(2, files.size());
        assertTrue(files.contains(deep.getAbsolutePath()) && files.contains(top.getAbsolutePath()));
    }
}
