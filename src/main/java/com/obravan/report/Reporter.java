/*
 * Builds small JSON payloads for SDK events and ad events and posts them to the report URL on
 * App's background pool. Each payload gets its numeric event id under "event". Ad events use 700
 * and carry the type, event, provider, ad id and params. The code ignores the replies and any
 * failures.
 */
package com.obravan.report;

import android.util.Log;

import com.obravan.app.App;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import org.json.JSONObject;

/**
 * Posts SDK events to the game server's report URL off the UI thread.
 */
public class Reporter {

    private static final String TAG = "ENJOY_GAME";

    public static void reportNow(int event) {
        report(event, new JSONObject());
    }

    public static void reportNow(int event, int code) {
        report(event, put(new JSONObject(), "code", code));
    }

    public static void reportAdEvent(int adType, int event, int providerId, String adId, JSONObject params) {
        JSONObject data = put(put(put(new JSONObject(), "ad_type", adType), "ad_event", event), "provider", providerId);
        report(700, put(put(data, "ad_id", adId), "params", params));
    }

    public static JSONObject getAdEventParams(Integer posTag) {
        return getAdEventParams(posTag, null, null);
    }

    /**
     * Null values are left out.
     */
    public static JSONObject getAdEventParams(Integer posTag, Integer errCode, String errMsg) {
        // putOpt skips null values, so getAdEventParams(2) gives only {"adPosTag":2}.
        return put(put(put(new JSONObject(), "adPosTag", posTag), "errCode", errCode), "errMsg", errMsg);
    }

    /**
     * Chains the puts and swallows a JSONException, so one bad value is logged and its key dropped
     * while the rest of the report still goes out.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.putOpt(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Reporter put Error => " + e, e);
        }
        return json;
    }

    private static void report(int event, JSONObject data) {
        put(data, "event", event);
        // The payload object is captured here and sent from another thread after this method
        // returns.
        App.execute(() -> HttpUtils.doPost(Hosts.getReportUrl(), 3000, 10000, data));
    }
}
