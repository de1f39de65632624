/*
 * Runs blocking HTTP requests with OkHttp: one POST that sends a JSONObject as UTF-8 JSON text,
 * and three GETs that return the reply as bytes, text or a parsed JSONObject. Each method logs its
 * URL, builds a fresh client, waits for the reply on the calling thread and reads the whole body.
 * Callers such as LaunchActivity therefore run them on a worker thread.
 */
package com.melvetro.game.utils;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Net {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static String requestPostString(String url, JSONObject json) throws IOException {
        Log.i("NET", "requestPostString " + url);
        ResponseBody body = new OkHttpClient()
                .newCall(new Request.Builder()
                        .url(url)
                        .method("POST", RequestBody.create(JSON, json.toString()))
                        .build())
                .execute().body();
        // A null body fails here with a NullPointerException; network failures surface earlier
        // from execute() as IOException.
        Objects.requireNonNull(body);
        return body.string();
    }

    public static byte[] requestGet(String url) throws IOException {
        Log.i("NET", "requestGet " + url);
        ResponseBody body = new OkHttpClient()
                .newCall(new Request.Builder().url(url).build())
                .execute().body();
        Objects.requireNonNull(body);
        return body.bytes();
    }

    public static String requestGetString(String url) throws IOException {
        Log.i("NET", "requestGetString " + url);
        ResponseBody body = new OkHttpClient()
                .newCall(new Request.Builder().url(url).build())
                .execute().body();
        Objects.requireNonNull(body);
        return body.string();
    }

    public static JSONObject requestGetJson(String url) throws IOException, JSONException {
        Log.i("NET", "requestGetJson " + url);
        ResponseBody body = new OkHttpClient()
                .newCall(new Request.Builder().url(url).build())
                .execute().body();
        Objects.requireNonNull(body);
        // Throws JSONException when the reply text is not a JSON object, for example a plain text
        // page.
        return new JSONObject(body.string());
    }
}
