// Stand-in for the Egret native engine, which is not served: it renders nothing. It keeps the
// interfaces the app registers, logs what the app sends to the page, and gives the activity one
// FrameLayout. callFromPage plays the page's side of the JS bridge.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNative";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String entry) {
        Log.i(TAG, "initialize " + entry + " preloadPath=" + config.preloadPath + " showFPS=" + config.showFPS
                + " clearCache=" + config.clearCache);
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to page " + name + " " + message);
    }

    /** Calls the interface the app registered under name, as the page does; false when there is none. */
    public boolean callFromPage(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) return false;
        callback.callback(message);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (rootFrameLayout == null) rootFrameLayout = new FrameLayout(context);
        return rootFrameLayout;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }
}
