/*
 * Posts an empty JSON object to HOST plus /bee/config through Net and parses the reply text as a
 * JSONObject; HOST must be assigned before any call.
 */
package com.melvetro.game.utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    public static String HOST;

    private static JSONObject beeApi(String uri, JSONObject data) throws IOException, JSONException {
        String responseBody = Net.requestPostString(HOST + uri, data);
        return new JSONObject(responseBody);
    }

    public static JSONObject beeConfig() throws IOException, JSONException {
        JSONObject data = new JSONObject();
        return beeApi("/bee/config", data);
    }

}
