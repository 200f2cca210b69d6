/*
 * Stand-in for the Xiaomi ad SDK's native (feed) ad loader: delivers adCount ads, large image and
 * video by turns, whose image is a small PNG made here as a data URL.
 */
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MMAdFeed {

    private int mLoaded = 0;

    public MMAdFeed(Context context, String adId) {
    }

    public void onCreate() {
    }

    /**
     * Builds the ads locally with no network request, unlike the Xiaomi SDK. Because mLoaded
     * persists across loads, pattern types alternate between calls: two loads with adCount 1 give
     * type 1, then 5.
     */
    public void load(final MMAdConfig config, final FeedAdListener listener) {
        final MMAdError error = MiMoNewSdk.loadError();
        MiMoNewSdk.post(() -> {
            if (error != null) {
                listener.onFeedAdLoadError(error);
                return;
            }
            List<MMFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < config.adCount; i++, mLoaded++) {
                int color = mLoaded % 2 == 0 ? 0xFFEF6C00 : 0xFF6A1B9A;
                ads.add(new MMFeedAd(mLoaded % 2 == 0 ? 1 : 5, imageUrl(config.imageWidth, config.imageHeight, color), color));
            }
            listener.onFeedAdLoaded(ads);
        });
    }

    private static MMAdImage imageUrl(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width / 10), Math.max(1, height / 10), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new MMAdImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }

    public interface FeedAdListener {
        void onFeedAdLoaded(List<MMFeedAd> ads);

        void onFeedAdLoadError(MMAdError error);
    }
}
