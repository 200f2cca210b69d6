/*
 * Stand-in for the Xiaomi ad SDK's full-screen interstitial loader.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMAdFullScreenInterstitial {

    public MMAdFullScreenInterstitial(Context context, String adId) {
    }

    public void onCreate() {
    }

    /**
     * Makes no request: the outcome is the test's load error read at this call, whereas the Xiaomi
     * SDK fetches an ad.
     */
    public void load(MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        final MMAdError error = MiMoNewSdk.loadError();
        MiMoNewSdk.post(() -> {
            if (error != null) {
                listener.onFullScreenInterstitialAdLoadError(error);
            } else {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
            }
        });
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }
}
