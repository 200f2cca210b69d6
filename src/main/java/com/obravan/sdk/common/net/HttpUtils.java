/*
 * Posts a JSON object as a UTF-8 application/json body with OkHttp and returns the body text. Each
 * call derives a client with its own time-outs from one shared OkHttpClient. Every failure path
 * logs and returns null, so callers need only check for null.
 */
package com.obravan.sdk.common.net;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking JSON requests; call them off the UI thread.
 */
public class HttpUtils {

    private static final String TAG = "ENJOY_GAME";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * Posts the JSON object and gives the response body, or null on an HTTP or I/O error.
     */
    public static String doPost(String url, int connectTimeoutMs, int readTimeoutMs, JSONObject params) {
        // newBuilder shares the base client's connection pool and dispatcher, so per-call
        // time-outs do not create a separate pool.
        OkHttpClient client = sClient.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, params.toString()))
                .build();
        // try-with-resources closes the response and its body on every path.
        try (Response res = client.newCall(request).execute()) {
            if (!res.isSuccessful() || null == res.body()) {
                Log.e(TAG, "HttpUtils doPost Http Status Error => " + res.code() + " : " + url);
                return null;
            }
            // string() reads the whole body into memory, and it can be read only once.
            return res.body().string();
        } catch (Exception e) {
            Log.e(TAG, "HttpUtils doPost Error => " + e + " : " + url, e);
            return null;
        }
    }
}
