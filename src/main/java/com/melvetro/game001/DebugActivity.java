/*
 * Runs the game like its parent, but after the parent's configuration it turns on the FPS display
 * and resource cache clearing.
 */
package com.melvetro.game001;

import java.util.Map;

public class DebugActivity extends MainActivity {

    @Override
    protected void configNative() {
        super.configNative();
        this.nativeAndroid.config.showFPS = true;
        this.nativeAndroid.config.clearCache = true;
    }

    @Override
    protected Map<String, String> nativeConfig() {
        return super.nativeConfig();
    }

}
