// Stand-in for the ByteDance AppLog SDK's play events, which is not served: it logs each call.
package com.bytedance.applog;

import android.util.Log;

import java.util.Map;

/**
 * Each method only logs its arguments under AppLog's tag and reports no event elsewhere.
 */
public class WhalerGameHelper {
    public enum Result { SUCCESS }

    public static void gameInitInfo(int level, String coinType, int coins, Map<String, Object> params) {
        Log.i(AppLog.TAG, "gameInitInfo " + level + " " + coinType + " " + coins + " " + params);
    }

    public static void getCoins(String coinType, String method, int coins, Map<String, Object> params) {
        Log.i(AppLog.TAG, "getCoins " + coinType + " " + method + " " + coins + " " + params);
    }

    public static void startPlay(String name, Map<String, Object> params) {
        Log.i(AppLog.TAG, "startPlay " + name + " " + params);
    }

    public static void endPlay(String name, Result result, int duration, Map<String, Object> params) {
        Log.i(AppLog.TAG, "endPlay " + name + " " + result + " " + duration + " " + params);
    }
}
