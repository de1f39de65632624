/*
 * Hosts the game runtime inherited from EgretActivity, shows a launch overlay, starts AppLog
 * analytics, and registers the named external interfaces that the game script calls. Handlers that
 * take a JSON message with a "key" send their result back through externalRet, so the script can
 * match each reply to its request. init runs only once both permissions have been granted, either
 * at creation or after the permission callback. It creates loadingView and starts AppLog, and
 * "loadComplete" later removes that view. Files are read and written only through
 * resolveStorageFile, which keeps every path inside external storage.
 */
package com.melvetro.game001;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.WhalerGameHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends EgretActivity  {


    /**
     * The launch overlay that init adds on top of the root layout and the "loadComplete" interface
     * removes. It stays null until init has run.
     */
    View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both permissions must already be granted to initialize at once. Otherwise request code 1
        // is sent, and init runs from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 1);
        }
        // Applied on both branches, so the window is fullscreen whether or not init has run yet.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void configNative(){
        super.configNative();
        // super.configNative() runs first, so these assignments override whatever defaults it set.
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppLog's resume and pause calls follow the activity lifecycle so that sessions are
        // tracked.
        AppLog.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.onPause(this);
    }

    /**
     * Wraps a request key and its result in JSON on the "external::ret" channel. For example, key
     * "r7" with message "true" is sent as {"key":"r7","message":"true"}. Errors are only printed.
     */
    protected void externalRet(String key,String message){
        try {
            JSONObject obj = new JSONObject();
            obj.put("key",key);
            obj.put("message",message);
            nativeAndroid.callExternalInterface("external::ret",obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "nativeConfig" interface returns this map, and "no_loading" is always the string "true".
     */
    protected Map<String, String> nativeConfig(){
        Map<String, String> map = new HashMap<>();
        map.put("version", Global.clientVersionName);
        map.put("configVersion", Global.configVersion);
        map.put("release", nativeAndroid.config.preloadPath);
        map.put("no_loading","true");
        return map;
    }

    @Override
    protected void setExternalInterfaces(){
        super.setExternalInterfaces();
        // The URL is handed to WebViewActivity through its static url field, not through an Intent
        // extra.
        nativeAndroid.setExternalInterface("gotoPage", (message)-> {
            WebViewActivity.url = message;
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            startActivity(intent);
        });
        // Expects a message of the form {"key":..., "param":"..."}, where param is itself a JSON
        // string holding path and content. A missing key is only printed, while any later failure
        // replies "false".
        nativeAndroid.setExternalInterface("writeFile", (message)-> {
            try {
                JSONObject json = new JSONObject(message);
                String key = json.getString("key");
                try {
                    JSONObject param = new JSONObject(json.getString("param"));
                    // The writer is closed in finally, so "true" is sent only after a successful
                    // write and close.
                    FileWriter writer = new FileWriter(resolveStorageFile(param.getString("path")));
                    try {
                        writer.write(param.getString("content"));
                    } finally {
                        writer.close();
                    }
                    externalRet(key,"true");
                } catch (Exception e) {
                    externalRet(key,"false");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Copies the optional "args" object into argMap, then sends the event named by "cate" to
        // AppLog's helpers. An unknown cate does nothing. Only JSONException is caught, so a
        // missing "succ", "id", "honey" or "duration" field stops the event silently.
        nativeAndroid.setExternalInterface("gameReport", (message)-> {
            try {
                JSONObject json = new JSONObject(message);
                String cate = json.getString("cate");
                JSONObject args = json.optJSONObject("args");
                Map<String,Object> argMap = new HashMap<>();
                if(args != null){
                    Iterator<String> it = args.keys();
                    while(it.hasNext()){
                        String key = it.next();
                        argMap.put(key, args.get(key));
                    }
                }
                // Every case reports the same "honey" currency, with amounts and durations taken
                // as integers from the message.
                switch (cate){
                    case "register":
                        GameReportHelper.onEventRegister("android",json.getBoolean("succ"));
                        break;
                    case "login":
                        GameReportHelper.onEventLogin("login",true);
                        GameReportHelper.onEventPurchase("honey","honey","000",1,"android","¥",true,1);
                        break;
                    case "uuid":
                        AppLog.setUserUniqueID(json.getString("id"));
                        break;
                    case "init":
                        WhalerGameHelper.gameInitInfo(0,"honey",json.getInt("honey"), argMap);
                        break;
                    case "honey_reward"://奖励
                        WhalerGameHelper.getCoins("honey", "reward", json.getInt("honey"), argMap);
                        break;
                    case "honey_collect"://收集
                        WhalerGameHelper.getCoins("honey", "collect", json.getInt("honey"), argMap);
                        break;
                    case "play"://开始游戏
                        WhalerGameHelper.startPlay("honey", argMap);
                        break;
                    case "collect"://结束游戏
                        WhalerGameHelper.endPlay("honey", WhalerGameHelper.Result.SUCCESS, json.getInt("duration"), argMap);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // Assumes init has already set loadingView.
        nativeAndroid.setExternalInterface("loadComplete",(message)-> {
            nativeAndroid.getRootFrameLayout().removeView(loadingView);
        });
        // Replies with the config map as a JSON string, or "" if building it fails.
        nativeAndroid.setExternalInterface("nativeConfig",(message)-> {
            try {
                JSONObject json = new JSONObject(message);
                String key = json.getString("key");
                try {
                   externalRet(key,new JSONObject(nativeConfig()).toString());
                } catch (Exception e) {
                    externalRet(key,"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Missing files, paths outside storage and read errors all reply "", so an empty file
        // looks the same as a failure.
        nativeAndroid.setExternalInterface("readFile",(message)-> {
            try {
                JSONObject json = new JSONObject(message);
                String key = json.getString("key");
                try {
                    JSONObject param = new JSONObject(json.getString("param"));
                    File file = resolveStorageFile(String.valueOf(param.get("path")));
                    if (file.exists()) {
                        StringBuilder bldr = new StringBuilder();
                        FileReader r = new FileReader(file);
                        char[] buf = new char[1024];
                        int n = 0;
                        // read returns -1 only at end of stream, so each chunk of up to 1024 chars
                        // is appended until then.
                        while ((n = r.read(buf)) >= 0) {
                            bldr.append(buf, 0, n);
                        }
                        r.close();
                        externalRet(key,bldr.toString());
                    }else{
                        externalRet(key,"");
                    }
                } catch (Exception e) {
                    externalRet(key,"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Registered with an empty handler, so calls to it are accepted and do nothing.
        nativeAndroid.setExternalInterface("syncAssets",(message)-> {
        });
        // The message is either an image data URL, which is decoded into a fixed PNG at the
        // storage root, or a file path that is shared as it is.
        nativeAndroid.setExternalInterface("shareNative",(message)-> {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/1314.png");
            if(message.startsWith("data:image")){
                try{
                    FileOutputStream out = new FileOutputStream(file); //文件不存在时创建该文件
                    // Decodes everything after the first "base64," marker. If the marker is
                    // absent, indexOf returns -1 and decoding starts at index 6.
                    byte[] bmp = Base64.decode(message.substring(message.indexOf("base64,") + "base64,".length()), Base64.DEFAULT);
                    try {
                        out.write(bmp); //把位图输出到指定的文件中
                    } finally {
                        out.close(); //关闭输出流
                    }
                } catch(IOException e){
                    e.printStackTrace();
                }
            }else{
                file = new File(message);
            }
            Intent intent = new Intent();
            ArrayList<Uri> imageUris = new ArrayList<Uri>(); //图片uri集合
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                Uri uri = getImageContentUri(this,file);
                imageUris.add(uri);
            }else{
                imageUris.add(Uri.fromFile(file));

            }

            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
            startActivity(Intent.createChooser(intent, "分享"));
        });
    }

    /**
     * Joins path to the storage root as plain text, so path must start with a separator. Comparing
     * canonical paths resolves ".." and symlinks. For example, "/saves/a.json" passes, while
     * "/../data/x" resolves outside the root and throws. The root itself is also rejected, because
     * a trailing separator is required.
     */
    private File resolveStorageFile(String path) throws IOException {
        File base = Environment.getExternalStorageDirectory();
        File file = new File(base.getAbsolutePath() + path);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("path outside storage directory");
        }
        return file;
    }

    protected void init(){
        // The runtime's root layout becomes the content view, and the overlay is stacked above it
        // until "loadComplete".
        FrameLayout rootFrameLayout = nativeAndroid.getRootFrameLayout();
        setContentView(rootFrameLayout);
        loadingView = View.inflate(this,R.layout.activity_launch,null);
        rootFrameLayout.addView(loadingView);
        ProgressBar process = loadingView.findViewById(R.id.process);
        // The bar is set to 100 at once, without any progress tracking.
        process.setProgress(100);
        TextView message = loadingView.findViewById(R.id.message);
        message.setText("初始化中");

        // AppLog is configured to start automatically with play tracking before init is called.
        InitConfig config = new InitConfig("YOUR_APP_ID", "android");
        config.setUriConfig(0); // 设置 uri 类型
        config.setEnablePlay(true);
        config.setAbEnable(true); // 开启ABTEST
        config.setAutoStart(true);
        AppLog.init(this, config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // init runs whatever the request code and grant results are, so the game starts even if
        // the user declines.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        init();
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
            new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The cursor is closed on every path before returning.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
}
