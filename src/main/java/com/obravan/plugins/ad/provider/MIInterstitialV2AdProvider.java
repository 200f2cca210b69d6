/*
 * Loads, holds and shows one full-screen interstitial from the Mi mediation SDK and reports each
 * step to ADManager. adStatus drives the flow: loadAd sets 2, the load callback sets 3, a failure
 * sets 1 or 0, showInterstitialAd accepts only 3 and sets 4, and closing sets 5. onUpdate must be
 * polled to expire a loaded ad after MIAdProvider.AD_EXPIRE_MS and to lift the 0 state. The same
 * object listens for both load and interaction events, so all SDK callbacks update its fields.
 */
package com.obravan.plugins.ad.provider;

import android.content.pm.ActivityInfo;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

public class MIInterstitialV2AdProvider implements MMAdFullScreenInterstitial.FullScreenInterstitialAdListener, MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener {
    private static final String TAG = "ENJOY_AD";

    private final MMAdFullScreenInterstitial mInterstitial;
    private MMFullScreenInterstitialAd mAd = null;
    /**
     * Start of the current load; set at construction and reset when each load request is built.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    private long failTimestamp = 0;
    /**
     * Failures since the last reset; only onUpdate sets it back to 0, so a successful load does
     * not clear it.
     */
    private int failCount = 0;
    /**
     * Starts at 1, so the first loadAd is accepted.
     */
    private int adStatus = 1;
    /**
     * Tag from the last showInterstitialAd, or null when that tag was not positive; load events
     * are reported with it too.
     */
    private Integer adPosTag = null;

    private final GameActivity _activity;
    private final String _adId;

    MIInterstitialV2AdProvider(GameActivity activity, String adId) {
        _activity = activity;
        _adId = adId;

        mInterstitial = new MMAdFullScreenInterstitial(activity.getApplication(), _adId);
        mInterstitial.onCreate();

        Log.d(TAG, "MI InterstitialAd_v2 Initialized => " + _adId);
    }

    public void onDestroy() {
        destroyAd();
    }

    public int getAdStatus() {
        return adStatus;
    }

    /**
     * Returns 2 with no work while a load is in progress, else 1 after posting the request; any
     * held ad is destroyed first, so calling this at status 3 discards the loaded ad.
     */
    public int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "MI InterstitialAd_v2 is in Loading");
            return 2;
        }

        adStatus = 2;
        destroyAd();
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "MI InterstitialAd_v2 Loading Ad => " + _adId);
            try {
                adLoadTimestamp = System.currentTimeMillis();

                MMAdConfig adConfig = new MMAdConfig();
                adConfig.supportDeeplink = true;
                // Landscape games ask for 1920 by 1080 images in a 450 by 300 view; any other
                // orientation gets the swapped sizes.
                if (BaseUtils.getGameOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    adConfig.imageWidth = 1920;
                    adConfig.imageHeight = 1080;
                    adConfig.viewWidth = 450;
                    adConfig.viewHeight = 300;
                } else {
                    adConfig.imageWidth = 1080;
                    adConfig.imageHeight = 1920;
                    adConfig.viewWidth = 300;
                    adConfig.viewHeight = 450;
                }
                adConfig.setInsertActivity(_activity);
                // Inside the lambda, this is the provider, which receives the loaded or error
                // callback.
                mInterstitial.load(adConfig, this);
            } catch (Exception e) {
                Log.e(TAG, "MI InterstitialAd_v2 loadInteractionExpressAd Error => " + e, e);
                onFail();
            }
        });
        return 1;
    }

    public void onUpdate() {
        // Expiry sets status back to 1 but keeps mAd; showInterstitialAd refuses it, and the next
        // loadAd destroys it.
        if (adStatus == 3 && System.currentTimeMillis() - adLoadTimestamp > MIAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "MI InterstitialAd_v2 Expired => " + ((System.currentTimeMillis() - adLoadTimestamp) / 1000) + " > " + (MIAdProvider.AD_EXPIRE_MS / 1000));
            adStatus = 1;
        }
        // Once the disabled period has passed, the failures are forgotten and status returns to 1.
        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > MIAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "MI InterstitialAd_v2 Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + (MIAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * The failure that takes failCount past MIAdProvider.AD_ERROR_MAX sets status 0, and earlier
     * ones set 1; either way event 1 is reported and the ad destroyed.
     */
    private void onFail(Integer errorCode, String error) {
        Log.e(TAG, "MI InterstitialAd_v2 onFail => " + failCount + " : " + errorCode + " : " + error);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        if (failCount > MIAdProvider.AD_ERROR_MAX) {
            adStatus = 0;
            Log.e(TAG, "MI InterstitialAd_v2 Fail Retry exceed max limit  => " + MIAdProvider.AD_ERROR_MAX + ", disabled for " + (MIAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000) + " seconds");
        } else {
            adStatus = 1;
        }
        ADManager.getInstance().onAdEvent(3, 1, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag, errorCode, error));
        destroyAd();
    }

    public int showInterstitialAd(int posTag) {
        Log.d(TAG, "MI InterstitialAd_v2 showInterstitialAd => " + posTag);
        if (adStatus != 3) {
            Log.w(TAG, "MI InterstitialAd_v2 is not ready.");
            return 0;
        }
        // Status moves to 4 before the show is posted, so a second call returns 0 instead of
        // showing the same ad twice.
        adStatus = 4;
        adPosTag = posTag > 0 ? posTag : null;
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "MI InterstitialAd_v2 Loading Ad => " + _adId);
            try {
                mAd.setInteractionListener(this);
                mAd.showAd(_activity);
            } catch (Exception e) {
                Log.e(TAG, "MI InterstitialAd_v2 load Exception => " + e, e);
                onFail();
            }
        });
        return 1;
    }

    /**
     * mAd is cleared in finally, so a throwing onDestroy still leaves no ad held.
     */
    private void destroyAd() {
        if (mAd == null) {
            return;
        }
        try {
            mAd.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "MI InterstitialAd_v2 destroy error => " + e, e);
        } finally {
            mAd = null;
        }
    }

    @Override
    public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onFullScreenInterstitialAdLoaded.");
        // The loaded ad is kept for showInterstitialAd, and status 3 marks it ready.
        this.mAd = ad;
        adStatus = 3;
        ADManager.getInstance().onAdEvent(3, 2, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    /**
     * A null error is reported with a null code and message.
     */
    @Override
    public void onFullScreenInterstitialAdLoadError(MMAdError error) {
        Integer errCode = null;
        String errMessage = null;
        if (error != null) {
            errCode = error.errorCode;
            errMessage = error.errorMessage;
        }
        Log.e(TAG, "MI InterstitialAd_v2 onFullScreenInterstitialAdLoadError => " + errCode + " : " + errMessage);
        onFail(errCode, errMessage);
    }

    @Override
    public void onAdShown(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onAdShown");
        ADManager.getInstance().onAdEvent(3, 3, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdClicked(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onAdClicked");
        ADManager.getInstance().onAdEvent(3, 4, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onAdVideoComplete");
        ADManager.getInstance().onAdEvent(3, 7, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    /**
     * Render failures count toward the same failure limit as load errors.
     */
    @Override
    public void onAdRenderFail(MMFullScreenInterstitialAd ad, int errCode, String errMsg) {
        Log.e(TAG, "MI InterstitialAd_v2 onAdRenderFail => " + errCode + " : " + errMsg);
        onFail(errCode, errMsg);
    }

    @Override
    public void onAdClosed(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onAdClosed");
        // Status 5 is neither loading nor ready, so the next loadAd starts a fresh load.
        adStatus = 5;
        ADManager.getInstance().onAdEvent(3, 5, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
        Log.d(TAG, "MI InterstitialAd_v2 onAdVideoSkipped");
        ADManager.getInstance().onAdEvent(3, 8, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }
}
