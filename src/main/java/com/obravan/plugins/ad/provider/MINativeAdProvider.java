/*
 * Keeps a queue of Xiaomi mediation feed ads for one ad unit and shows them one at a time inside a
 * full-screen transparent overlay added to the game activity's frame layout. loadAd requests
 * batches of three ads sized to the design width and height, and the load callback appends them to
 * mAdList and preloads their images on a background task. onUpdate, called repeatedly, expires a
 * stale queue and lifts the error back-off. showNativeAd takes the head of the queue on the UI
 * thread, builds and positions the layout, and registers this object for impression, click and
 * error callbacks, which are reported through ADManager with the current position tag. One
 * adStatus integer ties these together: 0 error back-off, 1 idle, 2 loading, 3 ready, 4 showing, 5
 * closed with an empty queue.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.Utils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MINativeAdProvider implements MMFeedAd.FeedAdInteractionListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final MMAdFeed _mmAdFeed;
    /**
     * The ad currently attached to the overlay; clearAdLayout(true) clears this field and destroys
     * the ad on the UI thread.
     */
    private MMFeedAd mAdData = null;
    /**
     * Loaded ads waiting to be shown, oldest first; showNativeAd removes index 0, while expiry and
     * onDestroy destroy every entry.
     */
    private final List<MMFeedAd> mAdList = new ArrayList<>();
    /**
     * Set when a load request starts, not when it succeeds, so expiry in onUpdate counts from the
     * request.
     */
    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    /**
     * Consecutive failures while at most one ad is queued; reset on a successful load or when
     * onUpdate lifts the error state.
     */
    private int failCount = 0;
    private int adStatus = 1;
    private Integer mAdPosTag = null;

    MINativeAdProvider(GameActivity activity, String adUnit, int adWidth, int adHeight) {
        _activity = activity;
        _adId = adUnit;
        _adWidthDesign = adWidth;
        _adHeightDesign = adHeight;
        _mmAdFeed = new MMAdFeed(activity.getApplication(), _adId);
        _mmAdFeed.onCreate();
        Log.d(TAG, "MI NativeAd Initialized => " + _adId
                + " (" + _adWidthDesign + ", " + _adHeightDesign + ")");
    }

    int loadAd() {
        // More than one queued ad counts as enough, so with exactly one left a new batch is still
        // requested; this returns 1, as does starting a request, and 2 means a request is already
        // in flight.
        if (mAdList.size() > 1) {
            Log.d(TAG, "MI NativeAd is ready => " + mAdList.size());
            adStatus = 3;
            return 1;
        }

        if (adStatus == 2) {
            Log.w(TAG, "MI NativeAd is in Loading => " + _adId);
            return 2;
        }

        // Marked as loading before the asynchronous request, so a second call in the meantime
        // returns 2.
        adStatus = 2;

        final MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = _adWidthDesign;
        adConfig.imageHeight = _adHeightDesign;
        adConfig.adCount = 3;

        // load
        adLoadTimestamp = System.currentTimeMillis();
        // The listener runs later; a non-empty result is appended to the queue rather than
        // replacing it, so refilling with one ad left can give up to four.
        _mmAdFeed.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoaded(List<MMFeedAd> adList) {
                // An empty or null result is treated as a failed load with code -100, keeping any
                // shown ad.
                if (adList == null || adList.isEmpty()) {
                    Log.e(TAG, "MI NativeAd onFeedAdLoaded, adList is empty.");
                    onFail(-100, "no ad", false);
                    return;
                }

                Log.d(TAG, "MI NativeAd onFeedAdLoaded => " + adList.size());
                // start preload
                startPreload(adList);

                mAdList.addAll(adList);
                failCount = 0;
                adStatus = 3;
            }

            @Override
            public void onFeedAdLoadError(MMAdError error) {
                Integer errCode = null;
                String errMsg = null;
                if (error != null) {
                    errCode = error.errorCode;
                    errMsg = error.errorMessage;
                }
                Log.e(TAG, "MI NativeAd onFeedAdLoadError => " + _adId + " : " + errCode + " : " + errMsg);
                onFail(errCode, errMsg, false);
            }
        });

        return 1;
    }

    /**
     * Ready queues older than MIAdProvider.AD_EXPIRE_MS are dropped, and the error state 0 returns
     * to idle once AD_ERROR_RESET_INTERVAL_MS has passed since the last failure, also zeroing
     * failCount so the back-off count starts over.
     */
    void onUpdate() {
        if (adStatus == 3
                && System.currentTimeMillis() - adLoadTimestamp > MIAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "MI NativeAd Expired => " + _adId + " : "
                    + (System.currentTimeMillis() - adLoadTimestamp)
                    + " > " + (MIAdProvider.AD_EXPIRE_MS / 1000));
            // Expired ads are released and dropped, so the next load starts a fresh queue.
            for (MMFeedAd ad : mAdList) { ad.destroy(); }
            mAdList.clear();
            adStatus = 1;
        }
        if (adStatus == 0
                && System.currentTimeMillis() - failTimestamp > MIAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "MI NativeAd Error Reset => " + _adId + " : "
                    + (System.currentTimeMillis() - failTimestamp) / 1000 + " > "
                    + (MIAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    /**
     * Releases the shown ad and hides the overlay first, then destroys every queued ad.
     */
    void onDestroy() {
        clearAdLayout(true);
        for (MMFeedAd ad : mAdList) { ad.destroy(); }
        mAdList.clear();
    }

    /**
     * Failure path for render exceptions, with no error details and the current ad released.
     */
    private void onFail() {
        onFail(null, null, true);
    }

    /**
     * While more than one ad is still queued, a failure keeps the state at ready. Otherwise each
     * failure bumps failCount and stamps failTimestamp; the first failure that takes failCount
     * past MIAdProvider.AD_ERROR_MAX sets state 0, which stays until onUpdate resets it, and
     * earlier ones set idle.
     */
    private void onFail(Integer errCode, String errMsg, boolean releaseAd) {
        Log.d(TAG, "MI NativeAd onFail => " + _adId
                + " : " + failCount
                + " : " + errCode + " : " + errMsg);

        if (mAdList.size() > 1) {
            adStatus = 3;
        } else {
            failCount++;
            failTimestamp = System.currentTimeMillis();
            adStatus = (failCount > MIAdProvider.AD_ERROR_MAX) ? 0 : 1;
        }
        // report load failure
        ADManager.getInstance().onAdEvent(5, 1, MIAdProvider.providerId, _adId,
                Reporter.getAdEventParams(mAdPosTag, errCode, errMsg));
        // A render or ad error releases the current ad and hides the layout; a failed load
        // leaves the shown ad and its tag alone.
        if (releaseAd) {
            mAdPosTag = null;
            clearAdLayout(true);
        }
    }

    /**
     * Returns 0 when not ready or the queue is empty, and 1 once the show is posted to the UI
     * thread; rendering happens afterwards, so a render error surfaces through onFail rather than
     * the return value. A positive adPosTag overrides the tag read from jsonObj.
     */
    int showNativeAd(JSONObject jsonObj, int style, int position, int x, int y, int w, int h, int adPosTag) {
        Log.d(TAG, "MI NativeAd showNativeAd => "
                + _adId + " : " + jsonObj + ", " + style + ", " + position + ", " + x + ", " + y + ", " + w + ", " + h + ", " + adPosTag);
        int posTag = MIAdProvider.getAdPosTag(jsonObj);
        if (adStatus != 3) {
            Log.w(TAG, "MI NativeAd is not ready.");
            return 0;
        }

        if (mAdList.isEmpty()) {
            Log.w(TAG, "MI NativeAdList is empty.");
            adStatus = 1;
            return 0;
        }

        // State 4 is set before the UI work, so a repeated call returns 0 instead of queuing a
        // second show.
        adStatus = 4;
        mAdPosTag = adPosTag > 0 ? adPosTag : posTag;

        _activity.runOnUiThread(() -> {
            // Checked again because expiry in onUpdate or onDestroy may have emptied the queue
            // between posting this task and running it.
            if (mAdList.isEmpty()) {
                Log.w(TAG, "MI NativeAdList is empty.");
                adStatus = 1;
                return;
            }

            try {
                final MMFeedAd adData = mAdList.remove(0);
                // An ad still shown without a close is released before it is replaced.
                clearAdLayout(true);
                // Assigned only after the clear above, which captured the previous ad for
                // destruction; assigning first would make that clear destroy the new ad instead.
                mAdData = adData;
                Log.d(TAG, "MI NativeAd Show Ad => " + _adId + " : " + adData.getPatternType());
                List<View> clickViewList = new ArrayList<>();
                // getAdContainer hides any existing content without releasing an ad, then returns
                // the inflated ad view inside the shared overlay.
                RelativeLayout adLayout = getAdContainer(_activity, jsonObj, clickViewList, position, x, y, w, h, mAdPosTag);
                // The whole ad view is registered as clickable, and the CTA text view as the
                // call-to-action view.
                clickViewList.add(adLayout);
                TextView ctaTv = adLayout.findViewById(R.id.view_ad_cta);
                List<View> ctaViewList = new ArrayList<>();
                ctaViewList.add(ctaTv);
                // This object becomes the interaction listener, so impressions, clicks and errors
                // for this ad arrive in onAdShown, onAdClicked and onAdError.
                adData.registerView(_activity, adLayout, adLayout, clickViewList, ctaViewList, null, this, null);
                String ctaText = adData.getCTAText();
                if (!TextUtils.isEmpty(ctaText)) {
                    ctaTv.setText(ctaText);
                }
                ImageView largeImageView = adLayout.findViewById(R.id.view_large_image);
                FrameLayout videoAdView = adLayout.findViewById(R.id.view_video_container);
                // Pattern 1 loads the first image through Glide using the DATA disk cache that
                // startPreload also writes; pattern 5 adds the SDK video view filling its
                // container; any other pattern leaves both views as inflated.
                switch (adData.getPatternType()) {
                    // large image
                    case 1: {
                        if (adData.getImageList().size() > 0) {
                            Glide.with(_activity)
                                    .load(adData.getImageList().get(0).getUrl())
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(largeImageView);
                            largeImageView.setVisibility(View.VISIBLE);
                            videoAdView.setVisibility(View.GONE);
                        } else {
                            Log.e(TAG, "MI NativeAd Large1Image Url is empty.");
                        }
                        break;
                    }
                    // video
                    case 5: {
                        videoAdView.setVisibility(View.VISIBLE);
                        largeImageView.setVisibility(View.GONE);
                        videoAdView.addView(adData.getVideoView(_activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "MI NativeAd showNativeAd Error => " + e, e);
                onFail();
            }
        });

        return 1;
    }

    @Override
    public void onAdShown(MMFeedAd mmFeedAd) {
        Log.d(TAG, "MI NativeAd onAdShown");
        // report impression
        ADManager.getInstance().onAdEvent(5, 3, MIAdProvider.providerId, _adId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    @Override
    public void onAdClicked(MMFeedAd mmFeedAd) {
        Log.d(TAG, "MI NativeAd onAdClicked");
        // report click
        ADManager.getInstance().onAdEvent(5, 4, MIAdProvider.providerId, _adId,
                Reporter.getAdEventParams(mAdPosTag));
    }

    /**
     * Counted and reported like a load failure, but the shown ad is also released and the overlay
     * cleared.
     */
    @Override
    public void onAdError(MMFeedAd mmFeedAd, MMAdError error) {
        Integer errCode = null;
        String errMsg = null;
        if (error != null) {
            errCode = error.errorCode;
            errMsg = error.errorMessage;
        }
        Log.e(TAG, "MI NativeAd onAdError => " + errCode + " : " + errMsg);
        onFail(errCode, errMsg, true);
    }

    /**
     * wasVisible is the overlay state before the asynchronous clear, so a close event is reported
     * only when an ad was on screen. The state becomes 3 if ads remain queued, otherwise 5.
     */
    int closeNativeAd() {
        Log.d(TAG, "MI NativeAd closeNativeAd.");
        boolean wasVisible = clearAdLayout(true);
        if (wasVisible) {
            // report user close
            ADManager.getInstance().onAdEvent(5, 5, MIAdProvider.providerId,
                    _adId, Reporter.getAdEventParams(mAdPosTag));
        }
        mAdPosTag = null;
        adStatus = mAdList.size() > 0 ? 3 : 5;
        return 1;
    }

    /**
     * Runs on a background task through App.execute; each image URL is submitted to Glide as a
     * download-only request into the DATA disk cache, ads without images are skipped, and an
     * exception for one image is logged before moving on.
     */
    private void startPreload(List<MMFeedAd> adList) {
        App.execute(() -> {
            for (MMFeedAd adData : adList) {
                if (adData == null || adData.getImageList() == null || adData.getImageList().isEmpty()) {
                    continue;
                }
                // preload
                for (MMAdImage adImage : adData.getImageList()) {
                    try {
                        Log.d(TAG, "MI NativeAd Image Preload Start => " + adImage.getUrl());
                        long beginTime = System.currentTimeMillis();
                        Glide.with(GameApplication.getInstance())
                                .downloadOnly()
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .load(adImage.getUrl())
                                .submit()
                        ;
                        Log.d(TAG, "MI NativeAd Image Preload Success in " + (System.currentTimeMillis() - beginTime) + " ms.");
                    } catch (Exception e) {
                        Log.e(TAG, "MI NativeAd Image Preload Error => " + e, e);
                    }
                }
            }
        });

    }

    /**
     * Design size as width,height, for example "600,300" for a 600 by 300 design.
     */
    String getNativeAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    /**
     * Padding from jsonObj's ad_padding is applied inside the ad view and added to its size: w
     * 600, h 200 with left 10, right 10, top 5, bottom 5 gives 620 by 210. The view is aligned to
     * the overlay's bottom, so its margins are left and bottom, and calcPos receives the padded
     * width but the unpadded height.
     */
    private RelativeLayout getAdContainer(GameActivity activity, JSONObject jsonObj, List<View> clickViewList, int position, int x, int y, int w, int h, int adPosTag) {
        clearAdLayout(false);
        int cW = w;
        int cH = h;
        Log.d(TAG, "MI NativeAd Width  = " + cW);
        Log.d(TAG, "MI NativeAd Height = " + cH);

        RelativeLayout containerView = getAdLayout(activity);
        containerView.removeAllViews();
        // The overlay tag lets isAdVisible match a position tag; clearAdLayout resets it to null.
        containerView.setTag(adPosTag);

        RelativeLayout adContainer = (RelativeLayout) _activity.getLayoutInflater().inflate(R.layout.enjoy_mi_native_ad_layout, containerView, false);
        adContainer.setBackgroundColor(App.IS_DEBUG_MODE ? Color.YELLOW : Color.TRANSPARENT);
        if (jsonObj != null) {
            JSONObject ad_padding = jsonObj.optJSONObject("ad_padding");
            if (ad_padding != null) {
                try {
                    int top = ad_padding.optInt("top");
                    int bottom = ad_padding.optInt("bottom");
                    int left = ad_padding.optInt("left");
                    int right = ad_padding.optInt("right");
                    adContainer.setPadding(left, top, right, bottom);
                    cW += (left + right);
                    cH += (top + bottom);
                    Utils.debugLog(TAG, "MI NativeAd Padding => " + ad_padding);
                } catch (Exception e) {
                    Log.e(TAG, "MI NativeAd Adding Click Areas Failed.", e);
                }
            }
        }

        RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(cW, cH);
        adLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        Point pos = calcPos(position, x, y, cW, h);
        // left, top, right, bottom
        adLp.setMargins(pos.x, 0, 0, pos.y);
        adContainer.setLayoutParams(adLp);
        containerView.addView(adContainer);
        // show containerView
        containerView.setVisibility(View.VISIBLE);

        return adContainer;
    }

    /**
     * Converts an anchor point into the ad's left and bottom margins, with y measured up from the
     * overlay's bottom edge. Position picks the anchor on the ad: 1 center, 2 top-left, 3
     * top-center, 4 top-right, 5 middle-left, 6 middle-right, 8 bottom-right, 9 bottom-center, any
     * other bottom-left. For position 3 with x 540, y 800, w 620, h 200 the result is (230, 600),
     * so the top edge sits 800 up and is centered on 540. Halving truncates odd sizes.
     */
    private Point calcPos(int position, int x, int y, int w, int h) {
        switch (position) {
            case 1:
                x -= w / 2;
                y -= h / 2;
                break;
            case 2:
                y -= h;
                break;
            case 3:
                x -= w / 2;
                y -= h;
                break;
            case 4:
                x -= w;
                y -= h;
                break;
            case 5:
                y -= h / 2;
                break;
            case 6:
                x -= w;
                y -= h / 2;
                break;
            case 8:
                x -= w;
                break;
            case 9:
                x -= w / 2;
                break;
            default:
                break;
        }
        return new Point(x, y);
    }

    private RelativeLayout _adLayout = null;

    /**
     * Creates the full-screen transparent overlay once, hidden, and adds it to the activity's
     * frame layout; later calls reuse it, so every ad from this provider shares one overlay.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * True when the overlay is shown and holds a view. A positive tag narrows this to an ad shown
     * under that tag unless the overlay has no tag; a tag that cannot be cast to int is logged and
     * leaves the answer true.
     */
    boolean isAdVisible(int tag) {
        boolean visible = _adLayout != null && _adLayout.getVisibility() == View.VISIBLE
                && _adLayout.getChildCount() > 0;
        if (visible && tag > 0 && _adLayout.getTag() != null) {
            try {
                visible = (int) _adLayout.getTag() == tag;
            } catch (Exception e) {
                Log.e(TAG, "MI NativeAd isAdVisible Error => " + e, e);
            }
        }
        return visible;
    }

    /**
     * Hides and empties the overlay on the UI thread and, when releaseAd is set, destroys the ad
     * that was current at call time; mAdData is copied first so an ad assigned before the task
     * runs is not destroyed. Called on the UI thread the task runs at once, which lets
     * showNativeAd clear and rebuild in order. Returns whether the overlay was visible before the
     * clear, or false if it was never created.
     */
    private boolean clearAdLayout(boolean releaseAd) {
        if (_adLayout == null) {
            return false;
        }
        boolean wasVisible = _adLayout.getVisibility() == View.VISIBLE;
        MMFeedAd adData = mAdData;
        if (releaseAd) {
            mAdData = null;
        }
        _activity.runOnUiThread(() -> {
            try {
                _adLayout.removeAllViews();
                _adLayout.setTag(null);
                _adLayout.setVisibility(View.GONE);
                if (releaseAd && adData != null) {
                    adData.destroy();
                }
            } catch (Exception e) {
                Log.e(TAG, "MI NativeAd clearAdLayout Error => " + e, e);
            }
        });
        return wasVisible;
    }

    int getAdStatus() {
        return adStatus;
    }

}
