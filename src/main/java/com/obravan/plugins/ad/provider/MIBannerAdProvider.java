/*
 * Shows one banner ad from the Mi mediation SDK in an overlay on top of the game's frame layout
 * and reports its lifecycle to ADManager. showBannerAd records the reporting tag. Then, on the UI
 * thread, it rebuilds the overlay through getAdContainer, which first clears the old banner, asks
 * MMAdBanner to load into the new container, and shows the first ad returned with this object as
 * its action listener. Show, close, failure and the SDK callbacks all share the overlay
 * (_adLayout), the live banner (mBannerAd) and the tag (mAdPosTag). clearAdLayout empties the
 * overlay and destroys the current banner, and both load and render failures end in onFail, which
 * reports and then clears.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

public class MIBannerAdProvider implements MMBannerAd.AdBannerActionListener {
    private static final String TAG = "ENJOY_AD";

    private final MMAdBanner mAdBanner;
    /**
     * Banner currently on screen, set when a load for the current container delivers ads;
     * clearAdLayout takes it from here to destroy it.
     */
    MMBannerAd mBannerAd = null;
    /**
     * Tag sent with every report; a failure or a close sets it back to null.
     */
    Integer mAdPosTag = null;

    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final float _scale;
    /**
     * Full-screen overlay that getAdLayout creates on first use and then reuses for every banner;
     * it stays null until the first show.
     */
    private RelativeLayout _adLayout = null;
    final GameActivity _activity;
    final String _adId;

    /**
     * The loader is created once per provider, and its onCreate runs here before any load is
     * issued through it.
     */
    MIBannerAdProvider(GameActivity activity, String adId, int adWidthDesign, int adHeightDesign) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = adWidthDesign;
        _adHeightDesign = adHeightDesign;

        Point point = BaseUtils.getScreenSize(activity);
        // Converts 750-unit design sizes to pixels by screen height: a 1500 px tall screen gives a
        // scale of 2.0, so the 48-unit close button becomes 96 px.
        _scale = point.y / 750.f;

        mAdBanner = new MMAdBanner(activity.getApplication(), _adId);
        mAdBanner.onCreate();

        Log.d(TAG, "MI BannerAd Initialized => " + _adId + " (" + _adWidthDesign + ", " + _adHeightDesign + ")");
    }

    /**
     * Only clears the overlay, which also destroys the banner currently shown.
     */
    void onDestroy() {
        clearAdLayout();
    }

    void onUpdate() {
    }

    /**
     * Always reports status 3, and loadAd always returns 1, because the banner is loaded on demand
     * inside showBannerAd.
     */
    int getAdStatus() {
        return 3;
    }

    int loadAd() {
        return 1;
    }

    /**
     * Returns 1 at once for any input; whether the banner appears is known only from the events
     * sent later through ADManager.
     */
    int showBannerAd(int posTag, int style, int align, int left, int bottom, int width, int height, int tag) {
        Log.d(TAG, "MI BannerAd showBannerAd => " + _adId +
                " : " + posTag + ", " + style + ", " + align + ", " + left + ", " + bottom + ", " + width + ", " + height + ", " + tag);
        // A positive tag wins. Otherwise the params' posTag becomes the reporting tag.
        mAdPosTag = tag > 0 ? tag : posTag;
        // Config, views and the load request are all made on the UI thread because they create and
        // attach Android views.
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "MI BannerAd Loading Ad => " + _adId);
            try {
                MMAdConfig adConfig = new MMAdConfig();
                adConfig.supportDeeplink = true;
                adConfig.imageWidth = _adWidthDesign;
                adConfig.imageHeight = _adHeightDesign;
                adConfig.viewWidth = _adWidthDesign;
                adConfig.viewHeight = _adHeightDesign;
                adConfig.setBannerActivity(_activity);
                // Built on the UI thread, where the clear inside getAdContainer runs at once, so
                // the previous ad is destroyed before new views go in. style is the decoration
                // mode: 1 adds the click hint, 2 the close button, 3 both.
                final RelativeLayout container = getAdContainer(_activity, style, align, left, bottom, width, height, tag);
                adConfig.setBannerContainer(container);

                // Each load captures its own container, so the callbacks below can tell whether
                // they still belong to the current show.
                mAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
                    @Override
                    public void onBannerAdLoaded(List<MMBannerAd> ads) {
                        Log.d(TAG, "MI BannerAd onBannerAdLoaded.");
                        // A later show or a close removed this load's container: its ad is
                        // released and the current banner left alone.
                        if (container.getParent() == null) {
                            if (ads != null && !ads.isEmpty()) {
                                ads.get(0).destroy();
                            }
                            return;
                        }
                        // An empty result for the current container counts as a failure, which
                        // reports and clears the overlay.
                        if (ads == null || ads.isEmpty()) {
                            Log.e(TAG, "MI BannerAd onBannerAdLoaded Error => ad list is empty.");
                            onFail();
                            return;
                        }
                        mBannerAd = ads.get(0);
                        // Showing is posted to the UI thread with this provider as listener, so
                        // onAdShow, onAdClicked, onAdDismissed and onAdRenderFail receive its
                        // events; the loaded event below is sent without waiting for the show.
                        _activity.runOnUiThread(() -> {
                            try {
                                mBannerAd.show(MIBannerAdProvider.this);
                            } catch (Exception e) {
                                Log.e(TAG, "MI BannerAd show Error => " + e, e);
                                onFail();
                            }
                        });
                        ADManager.getInstance().onAdEvent(4, 2, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag));
                    }

                    @Override
                    public void onBannerAdLoadError(MMAdError error) {
                        Integer errCode = null;
                        String errMessage = null;
                        if (error != null) {
                            errCode = error.errorCode;
                            errMessage = error.errorMessage;
                        }
                        Log.e(TAG, "MI BannerAd onBannerAdLoadError => " + errCode + " : " + errMessage);
                        // Errors from a superseded load are only logged, so they don't clear the
                        // banner that replaced it.
                        if (container.getParent() != null) {
                            onFail(errCode, errMessage);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "MI BannerAd showBannerAd Error => " + e, e);
                onFail();
            }
        });
        return 1;
    }

    final void onFail() {
        onFail(null, null);
    }

    /**
     * Every failure ends here: it reports event 1 with the error details, drops the tag and clears
     * the overlay, so a failed banner leaves nothing on screen.
     */
    final void onFail(Integer errorCode, String error) {
        Log.e(TAG, "MI BannerAd onFail => " + errorCode + " : " + error);
        ADManager.getInstance().onAdEvent(4, 1, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag, errorCode, error));
        mAdPosTag = null;
        clearAdLayout();
    }

    /**
     * Event 5 is sent only when the overlay was visible, so closing with no banner shown reports
     * nothing; the tag is dropped either way.
     */
    int closeBannerAd() {
        Log.d(TAG, "MI BannerAd closeBannerAd.");
        if (clearAdLayout()) {
            ADManager.getInstance().onAdEvent(4, 5, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag));
        }
        mAdPosTag = null;
        return 1;
    }

    /**
     * Design size as "width,height", e.g. "600,100" for a 600 by 100 banner.
     */
    String getBannerAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    /**
     * Builds the views for one banner and returns the empty child that the SDK fills; the hint and
     * close images are siblings of that child in the overlay, and all are placed by bottom-aligned
     * margins. Must run on the UI thread so the clear at its start takes effect before the new
     * views are added.
     */
    private RelativeLayout getAdContainer(GameActivity activity, int style, int align, int left, int bottom, int width, int height, int tag) {
        // 清空原有内容
        clearAdLayout();

        Log.d(TAG, "MI BannerAd Width  = " + width);
        Log.d(TAG, "MI BannerAd Height = " + height);

        RelativeLayout parent = getAdLayout(activity);
        parent.removeAllViews();
        // isAdVisible reads this tag back to match a query against the banner shown.
        parent.setTag(tag);

        int offsetX = left;
        int offsetY = bottom;
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, height);
        // With bottom alignment the bottom margin is the distance from the screen bottom, so
        // offsetY measures upward from it.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Shift the anchor point (left, bottom) according to the alignment mode
        switch (align) {
            // Example: left 500, bottom 300, width 600, height 100 with align 1 gives offsetX 200
            // and offsetY 250, centring the banner on the point; unlisted values such as 0 or 7
            // keep the point as the banner's bottom-left corner.
            case 1:
                offsetX -= width / 2;
                offsetY -= height / 2;
                break;
            case 2:
                offsetY -= height;
                break;
            case 3:
                offsetX -= width / 2;
                offsetY -= height;
                break;
            case 4:
                offsetX -= width;
                offsetY -= height;
                break;
            case 5:
                offsetY -= height / 2;
                break;
            case 6:
                offsetX -= width;
                offsetY -= height / 2;
                break;
            case 8:
                offsetX -= width;
                break;
            case 9:
                offsetX -= width / 2;
                break;
        }
        adParams.setMargins(offsetX, 0, 0, offsetY);
        rl.setLayoutParams(adParams);
        parent.addView(rl);

        if (style == 1 || style == 3) {
            ImageView adHint = new ImageView(activity);
            adHint.setImageResource(R.drawable.enjoy_mi_click_hint);
            // The hint is 120 by 60 design units, placed 150 units left of the banner's right edge
            // and 20 units above its bottom, so it overlaps the banner's lower right.
            RelativeLayout.LayoutParams adHintParams = new RelativeLayout.LayoutParams((int) (120 * _scale), (int) (60 * _scale));
            adHintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adHintParams.setMargins(offsetX + width - (int) (150 * _scale), 0, 0, offsetY + (int) (20 * _scale));
            adHint.setLayoutParams(adHintParams);
            adHint.setScaleType(ImageView.ScaleType.FIT_XY);
            parent.addView(adHint);
        }

        if (style == 2 || style == 3) {
            ImageView adClose = new ImageView(activity);
            adClose.setImageResource(R.drawable.enjoy_mi_button_close);
            RelativeLayout.LayoutParams adCloseParams = new RelativeLayout.LayoutParams((int) (48 * _scale), (int) (48 * _scale));
            adCloseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // These margins put the button's bottom-left corner on the banner's top-right corner,
            // so it sits just outside the banner.
            adCloseParams.setMargins(offsetX + width, 0, 0, offsetY + height);
            adClose.setLayoutParams(adCloseParams);
            adClose.setScaleType(ImageView.ScaleType.FIT_XY);
            // A click takes the same path as a close from the game, including the event report; a
            // failing click sound is ignored.
            adClose.setOnClickListener(v -> {
                try {
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                } catch (Exception ignored) {
                }
                closeBannerAd();
            });
            parent.addView(adClose);
        }
        parent.setVisibility(View.VISIBLE);

        return rl;
    }

    /**
     * Creates the overlay once, hidden and filling its parent, and attaches it to the activity's
     * frame layout; later calls return the same instance.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * Visible means the overlay is shown and has children. A tag of zero or less, or no stored
     * tag, matches any banner; otherwise a banner shown with tag 7 answers true for 7 and false
     * for 3.
     */
    boolean isAdVisible(int tag) {
        boolean isVisible = (_adLayout != null && _adLayout.getVisibility() == View.VISIBLE && _adLayout.getChildCount() > 0);
        if (!isVisible) {
            return false;
        }
        if (tag <= 0 || _adLayout.getTag() == null) {
            return true;
        }
        // If the stored tag can't be read as an int, the earlier true result is returned.
        try {
            int adTag = (int) _adLayout.getTag();
            isVisible = adTag == tag;
        } catch (Exception e) {
            Log.e(TAG, "MI BannerAd isAdVisible Error => " + e, e);
        }
        return isVisible;
    }

    /**
     * Returns whether the overlay was visible, read before the clearing runs. On the UI thread the
     * posted work runs at once; from another thread it is queued, so the overlay may still be
     * visible when this returns.
     */
    private boolean clearAdLayout() {
        if (_adLayout == null) {
            return false;
        }
        boolean curVisible = _adLayout.getVisibility() == View.VISIBLE;
        _activity.runOnUiThread(() -> {
            try {
                _adLayout.removeAllViews();
                _adLayout.setTag(null);
                _adLayout.setVisibility(View.GONE);
                if (mBannerAd != null) {
                    MMBannerAd ad = mBannerAd;
                    // The field is nulled before destroy, so a later clear finds no banner to
                    // destroy again.
                    mBannerAd = null;
                    ad.destroy();
                }
            } catch (Exception e) {
                Log.e(TAG, "MI BannerAd clearAdLayout Error => " + e, e);
            }
        });
        return curVisible;
    }

    /**
     * SDK callbacks for the shown banner; each one reports its event code with the current tag.
     */
    @Override
    public void onAdShow() {
        Log.d(TAG, "MI BannerAd onAdShow");
        ADManager.getInstance().onAdEvent(4, 3, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onAdClicked() {
        Log.d(TAG, "MI BannerAd onAdClicked");
        ADManager.getInstance().onAdEvent(4, 4, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag));
    }

    /**
     * Sends the same event code as closeBannerAd but leaves the overlay and the tag as they are.
     */
    @Override
    public void onAdDismissed() {
        Log.d(TAG, "MI BannerAd onAdDismissed");
        ADManager.getInstance().onAdEvent(4, 5, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(mAdPosTag));
    }

    /**
     * Render failures go through onFail, so the overlay is cleared and the banner destroyed.
     */
    @Override
    public void onAdRenderFail(int errCode, String errMsg) {
        Log.e(TAG, "MI BannerAd onAdRenderFail => " + errCode + " : " + errMsg);
        onFail(errCode, errMsg);
    }
}
