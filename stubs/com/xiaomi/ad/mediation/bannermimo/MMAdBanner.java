/*
 * Stand-in for the Xiaomi ad SDK's banner loader: delivers one banner for the given container.
 */
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {

    public MMAdBanner(Context context, String adId) {
    }

    public void onCreate() {
    }

    /**
     * Delivers one local banner without any network request, unlike the Xiaomi SDK, which fetches
     * ads for the given adId.
     */
    public void load(final MMAdConfig config, final BannerAdListener listener) {
        final MMAdError error = MiMoNewSdk.loadError();
        MiMoNewSdk.post(() -> {
            if (error != null) {
                listener.onBannerAdLoadError(error);
            } else {
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(config.container)));
            }
        });
    }

    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> ads);

        void onBannerAdLoadError(MMAdError error);
    }
}
