/*
 * Stand-in for the Xiaomi ad SDK, which is not available here. Init succeeds and loads deliver
 * stand-in ads, all on the UI thread; only a test's own call (setInitError, setLoadError) makes
 * them fail.
 */
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {

    private static int sInitError = 0;
    private static int sLoadError = 0;

    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        Log.d("MIMO_STAND_IN", "init " + appId + " " + appName + " debug=" + config.debug + " staging=" + config.staging);
        final int error = sInitError;
        post(() -> {
            if (error != 0) {
                listener.onFailed(error);
            } else {
                listener.onSuccess();
            }
        });
    }

    /**
     * A test's own call: the error code of every later init (0: success).
     */
    public static void setInitError(int errorCode) {
        sInitError = errorCode;
    }

    /**
     * A test's own call: the error code of every later ad load (0: ads are delivered).
     */
    public static void setLoadError(int errorCode) {
        sLoadError = errorCode;
    }

    /**
     * The error of a load made now, or null.
     */
    public static MMAdError loadError() {
        return sLoadError == 0 ? null : new MMAdError(sLoadError, "stand-in load error");
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The stand-in ads' look: a word on a solid colour.
     */
    public static View plainView(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        return view;
    }
}
