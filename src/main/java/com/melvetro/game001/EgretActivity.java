/*
 * Hosts the Egret native runtime that loads the game from entry, with local files under
 * preloadPath. onCreate fills preloadPath from the external files directory only if LaunchActivity
 * has not set it already. It then creates the runtime, stops with a toast if OpenGL ES 2.0 is
 * missing, registers the JavaScript bridge handlers, and applies configNative, which subclasses
 * override. Finally it sets preloadPath and calls initialize. Pause, resume and the back key are
 * forwarded to the same runtime instance.
 */
package com.melvetro.game001;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretActivity extends Activity {

    /**
     * Start page handed to initialize; LaunchActivity derives its local storage directory from
     * this same value.
     */
    public static String entry = "https://cdn.game.example/html/index.html";
    /**
     * Shared with LaunchActivity, which assigns it first; null means this activity computes it
     * itself in onCreate.
     */
    public static String preloadPath = null;
    //EgretNativeAndroid实例用于控制游戏的启动和访问外部接口
    EgretNativeAndroid nativeAndroid;
    private final String TAG = EgretActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preloadPath == null) {
            File externalFilesDir = getExternalFilesDir("");
            Objects.requireNonNull(externalFilesDir);
            preloadPath = externalFilesDir.getAbsolutePath();
        }
        //创建用于启动和控制Egret游戏的实例
        nativeAndroid = new EgretNativeAndroid(this);

        //检测硬件设备是否支持OpenGL ES 2.0，如果不支持，则无法启动游戏
        if (!nativeAndroid.checkGlEsVersion()) {
            //游戏引擎需要支持 OpenGL ES 2.0
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            // Returning here leaves the runtime created but not initialized, and the pause and
            // resume calls still reach it.
            return;
        }

        //添加外部接口，供 HTML 通过 JSBridge 通信的方式进行调用
        setExternalInterfaces();

        // Runs before preloadPath is assigned on the next line, so anything an override writes to
        // config.preloadPath is replaced there.
        configNative();
        // The runtime gets the directory with a trailing slash appended.
        nativeAndroid.config.preloadPath = preloadPath + "/";


        Log.i("EGRET", "native initialize " + entry);
        Log.i("EGRET", "preloadPath " + nativeAndroid.config.preloadPath);
        // Failure is fatal: after the toast, the RuntimeException propagates out of onCreate.
        if (!nativeAndroid.initialize(entry)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            throw new RuntimeException("Initialize native failed.");
        }
    }

    /**
     * Default runtime settings; subclasses call super and then change single fields, as
     * DebugActivity does for showFPS and clearCache.
     */
    protected void configNative() {
        //调试模式, 开启FPS日志
        nativeAndroid.config.showFPS = false;

        //FPS的输出间隔
        nativeAndroid.config.fpsLogTime = 30;

        //是否禁用原生渲染
        nativeAndroid.config.disableNativeRender = false;

        //清除游戏资源缓存开关，设置true会清除缓存，重新加载
        nativeAndroid.config.clearCache = false;

        //加载超时时间
        nativeAndroid.config.loadingTimeout = 0;

        //沉浸式模式
        nativeAndroid.config.immersiveMode = true;

        // 设置是否使用刘海屏
        nativeAndroid.config.useCutout = true;
    }

    /**
     * 当前activity被暂停和被唤醒时，需要执行EgretNativeAndroid的pause和resume方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key asks the runtime to exit the game and is still passed on to the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回键退出游戏
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 添加供HTML访问的Native接口。
     */
    void setExternalInterfaces() {
        // sendToNative echoes each message back to the page through sendToJS with a prefix added,
        // while the three handlers whose names start with @ only log what they receive.
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
