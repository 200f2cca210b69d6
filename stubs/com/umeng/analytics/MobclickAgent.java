/*
 * Stand-in for the UMeng analytics SDK, which is not available here: each call is logged and kept
 * in CALLS, and nothing leaves the machine.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {

    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    /**
     * Every call, in order, as "method arg, arg, ...".
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    /**
     * All methods here only record the call and send nothing, unlike the UMeng SDK, which reports
     * the data to its servers.
     */
    public static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i] instanceof Map ? new TreeMap<>((Map<?, ?>) args[i]) : args[i];
            call.append(i == 0 ? " " : ", ").append(arg);
        }
        Log.d("UMENG_STAND_IN", call.toString());
        CALLS.add(call.toString());
    }

    public static void setPageCollectionMode(PageMode mode) {
        record("setPageCollectionMode", mode);
    }

    public static void onResume(Context context) {
        record("onResume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause", context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        record("onKillProcess");
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent", eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent", eventId, label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        record("onEvent", eventId, attributes);
    }

    public static void reportError(Context context, String error) {
        record("reportError", error);
    }

    public static void onProfileSignIn(String id) {
        record("onProfileSignIn", id);
    }

    public static void onProfileSignOff() {
        record("onProfileSignOff");
    }
}
