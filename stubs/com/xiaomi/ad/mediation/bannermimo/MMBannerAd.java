/*
 * Stand-in for the Xiaomi ad SDK's banner: a plain view in its container, reported shown once it is
 * on screen.
 */
package com.xiaomi.ad.mediation.bannermimo;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMBannerAd {

    private final ViewGroup mContainer;
    private View mView = null;

    MMBannerAd(ViewGroup container) {
        mContainer = container;
    }

    /**
     * Adds a plain local view instead of a rendered ad creative. This stub never calls
     * onAdDismissed or onAdRenderFail.
     */
    public void show(final AdBannerActionListener listener) {
        mView = MiMoNewSdk.plainView(mContainer.getContext(), "AD", 0xFF2E7D32);
        mView.setOnClickListener(v -> listener.onAdClicked());
        mContainer.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MiMoNewSdk.post(listener::onAdShow);
    }

    public void destroy() {
        mContainer.removeView(mView);
    }

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int errCode, String errMsg);
    }
}
