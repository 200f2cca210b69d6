/*
 * Stand-in for the Xiaomi ad SDK's splash ad: shows a plain view in the given container, reports it
 * shown, and dismisses it after SHOW_MS.
 */
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMAdSplash {

    public static final long SHOW_MS = 2000;

    private final Context mContext;

    public MMAdSplash(Context context, String adId) {
        mContext = context;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final SplashAdInteractionListener listener) {
        final MMAdError error = MiMoNewSdk.loadError();
        MiMoNewSdk.post(() -> {
            if (error != null) {
                listener.onError(error);
                return;
            }
            // Rather than a fetched ad, a plain blue AD view fills config.container; onAdSkip is
            // never called here.
            View ad = MiMoNewSdk.plainView(mContext, "AD", 0xFF1565C0);
            ad.setOnClickListener(v -> listener.onAdClicked());
            config.container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdShow();
            // Dismissal comes after a fixed SHOW_MS, whatever the user does.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                config.container.removeView(ad);
                listener.onAdDismissed();
            }, SHOW_MS);
        });
    }

    public interface SplashAdInteractionListener {
        void onAdSkip();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
