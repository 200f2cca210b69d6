/*
 * Writes a debug-level log line, but only while the app's debug flag is set.
 */
package com.obravan.sdk.common.utils;

import android.util.Log;

import com.obravan.app.App;

public class Utils {

    /**
     * Logs in debug mode only.
     */
    public static void debugLog(String tag, String msg) {
        if (App.IS_DEBUG_MODE) {
            Log.d(tag, msg);
        }
    }
}
