/*
 * Stand-in for the Xiaomi ad SDK's native (feed) ad: registering its views reports it shown and
 * makes them report clicks.
 */
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MMFeedAd {

    private final int mPatternType;
    private final MMAdImage mImage;
    private final int mColor;

    MMFeedAd(int patternType, MMAdImage image, int color) {
        mPatternType = patternType;
        mImage = image;
        mColor = color;
    }

    public int getPatternType() {
        return mPatternType;
    }

    public String getCTAText() {
        return "查看详情";
    }

    public List<MMAdImage> getImageList() {
        return Collections.singletonList(mImage);
    }

    public View getVideoView(Context context) {
        return MiMoNewSdk.plainView(context, "VIDEO", mColor);
    }

    /**
     * Uses only the click and CTA views and the listener. adView, customView, logoParams and
     * videoListener are ignored here, and onAdShown is posted at once rather than on a real
     * impression.
     */
    public void registerView(Context context, ViewGroup adView, View customView, List<View> clickViews,
                             List<View> ctaViews, FrameLayout.LayoutParams logoParams,
                             final FeedAdInteractionListener listener, Object videoListener) {
        List<View> views = new ArrayList<>(clickViews);
        views.addAll(ctaViews);
        for (View view : views) {
            view.setOnClickListener(v -> listener.onAdClicked(this));
        }
        MiMoNewSdk.post(() -> listener.onAdShown(this));
    }

    public void destroy() {
    }

    public interface FeedAdInteractionListener {
        void onAdShown(MMFeedAd ad);

        void onAdClicked(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);
    }
}
