/*
 * Wraps the Xiaomi mediation SDK's reward video so the app loads, caches and shows one ad at a
 * time, tracked by the integer adStatus. loadAd marks the provider loading and posts the SDK load
 * to the UI thread. The SDK then calls back here: a loaded ad is kept in mAd and the status
 * becomes ready, while a load error goes through onFail. showRewardAd hands the cached ad to the
 * UI thread and clears it, and the show callbacks report progress until onAdClosed. onUpdate
 * returns expired or errored states to 1, and every outcome is reported through
 * ADManager.onAdEvent along with the current position tag.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountManager;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class MIRewardAdProvider implements MMAdRewardVideo.RewardVideoAdListener, MMRewardVideoAd.RewardVideoAdInteractionListener {
    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    private final String _adId;
    private final boolean _isLandscape;
    private final MMAdRewardVideo mRewardVideo;
    /**
     * Holds the ad between onRewardVideoAdLoaded and showRewardAd; it is cleared when a load
     * starts and when a show starts, so each loaded ad is shown at most once.
     */
    private MMRewardVideoAd mAd = null;

    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    /**
     * Counts consecutive failures; a successful load sets it back to 0, and so does onUpdate once
     * the error interval has passed.
     */
    private int failCount = 0;
    // 0 = error, 1 = none, 2 = loading, 3 = ready, 4 = showing, 5 = closed
    private int adStatus = 1;
    /**
     * The position tag passed to showRewardAd, attached to every reported event until the ad
     * closes or fails; null means no tag.
     */
    private Integer adPosTag = null;

    /**
     * Limits debug load-failure toasts to one per 10 seconds; a successful load sets it to 0 so
     * the next failure shows a toast at once.
     */
    private long lastToastTimeStamp = 0L;

    MIRewardAdProvider(GameActivity activity, String adId, boolean isLandscape) {
        _activity = activity;
        _adId = adId;
        _isLandscape = isLandscape;

        mRewardVideo = new MMAdRewardVideo(activity.getApplication(), _adId);
        mRewardVideo.onCreate();

        Log.d(TAG, "MI RewardAd Initialized => " + _adId);
    }

    /**
     * Returns 2 without sending a second request when a load is already in progress; otherwise it
     * schedules the load and returns 1, even though adStatus is 2 by then.
     */
    int loadAd() {
        // Clears the tag so load events are not credited to the position of the previous show.
        adPosTag = null;
        if (adStatus == 2) {
            Log.w(TAG, "MI RewardAd is in Loading => " + _adId);
            return adStatus;
        }
        // The status is set here, before the work is posted, so a second call made before the UI
        // thread runs is rejected by the check above.
        adStatus = 2;
        mAd = null;

        _activity.runOnUiThread(() -> {
            Log.d(TAG, "MI RewardAd Loading Ad => " + _adId);
            // Taken when the request is actually made; it is used for the load-time log and for
            // the expiry check in onUpdate.
            adLoadTimestamp = System.currentTimeMillis();
            try {
                MMAdConfig adConfig = new MMAdConfig();
                adConfig.supportDeeplink = true;
                // The image and view sizes follow the orientation given to the constructor:
                // 1920x1080 for landscape, 1080x1920 otherwise.
                if (_isLandscape) {
                    adConfig.imageWidth = 1920;
                    adConfig.imageHeight = 1080;
                    adConfig.viewWidth = 1920;
                    adConfig.viewHeight = 1080;
                } else {
                    adConfig.imageWidth = 1080;
                    adConfig.imageHeight = 1920;
                    adConfig.viewWidth = 1080;
                    adConfig.viewHeight = 1920;
                }
                adConfig.rewardCount = 1000;
                adConfig.rewardName = "金币";

                AccountInfo account = AccountManager.getInstance().getSDKAccountInfo();
                if (account != null) {
                    Log.d(TAG, "MI RewardAd loadAd UserId => " + account.getId());
                    adConfig.userId = account.getId();
                }

                adConfig.setRewardVideoActivity(_activity);
                mRewardVideo.load(adConfig, this);
            } catch (Exception e) {
                Log.e(TAG, "MI RewardAd loadAd failed => " + _adId, e);
                onFail();
            }
        });

        return 1;
    }

    /**
     * Moves the status back to 1 in two time-based cases, so a ready ad that has gone stale and an
     * error state are both cleared without a new load result.
     */
    void onUpdate() {
        if (adStatus == 3
                && System.currentTimeMillis() - adLoadTimestamp > MIAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "MI RewardAd Expired => " + _adId + " : " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + (MIAdProvider.AD_EXPIRE_MS / 1000));
            adStatus = 1;
        }

        if (adStatus == 0
                && System.currentTimeMillis() - failTimestamp > MIAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "MI RewardAd Error Reset => " + _adId + " : " + (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + (MIAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * With AD_ERROR_MAX at 2, for example, the first and second failures bring failCount to 1 and
     * 2 and leave the status at 1, while the third brings it to 3, above 2, and sets status 0
     * until onUpdate resets it.
     */
    private void onFail(Integer errorCode, String errorMessage) {
        Log.d(TAG, "MI RewardAd onFail => " + _adId + " : " + failCount + " : " + errorCode + " : " + errorMessage);

        // The log above prints the count before this increment.
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > MIAdProvider.AD_ERROR_MAX ? 0 : 1;
        ADManager.getInstance().onAdEvent(7, 1, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag, errorCode, errorMessage));
        adPosTag = null;
    }

    int getAdStatus() {
        return adStatus;
    }

    /**
     * Returns 0 and changes nothing unless an ad is ready (status 3); otherwise it returns 1 once
     * the show is scheduled, and a posTag of zero or less is stored as null.
     */
    int showRewardAd(int posTag) {
        if (adStatus != 3) {
            Log.w(TAG, "MI RewardAd not Ready => " + _adId);
            return 0;
        }
        adStatus = 4;
        adPosTag = posTag > 0 ? posTag : null;

        // A local copy is needed because mAd is cleared before the lambda runs and a later load
        // could put a new ad there.
        MMRewardVideoAd ad = mAd;
        mAd = null;
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "MI RewardAd showAd => " + _adId + " : " + adPosTag);
            try {
                ad.showAd(_activity);
            } catch (Exception e) {
                Log.e(TAG, "MI RewardAd showRewardVideoAd Error => " + _adId, e);
                onFail();
            }
        });

        return 1;
    }


    @Override
    public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onRewardVideoAdLoaded => " + _adId + " in " + (System.currentTimeMillis() - adLoadTimestamp) + " ms");
        // A null ad is handled like a load error.
        if (ad == null) {
            Log.e(TAG, "MI RewardAd onRewardVideoAdLoaded Error, ad instance is null.");
            onFail();
        } else {
            failCount = 0;
            mAd = ad;
            // Registering this object means the show, click, reward and close callbacks below
            // arrive here.
            mAd.setInteractionListener(this);
            adStatus = 3;
            ADManager.getInstance().onAdEvent(7, 2, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));

            if (App.IS_DEBUG_MODE) {
                lastToastTimeStamp = 0;
                App.showToast("小米激励视频加载成功！", true);
            }
        }
    }

    @Override
    public void onRewardVideoAdLoadError(MMAdError e) {
        Integer errorCode = null;
        String errorMessage = null;

        if (e != null) {
            errorCode = e.errorCode;
            errorMessage = e.errorMessage;
        }

        Log.e(TAG, "MI RewardAd onRewardVideoAdLoadError => " + _adId + " : " + errorCode + " : " + errorMessage);
        onFail(errorCode, errorMessage);

        // The toast is shown only in debug mode and only when 10000 ms have passed since the last
        // one.
        if (App.IS_DEBUG_MODE && (System.currentTimeMillis() - lastToastTimeStamp) > 10000L) {
            lastToastTimeStamp = System.currentTimeMillis();
            App.showToast("小米激励视频加载失败 => " + errorCode + " : " + errorMessage, true);
        }
    }

    // ad events;

    @Override
    public void onAdClicked(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onAdClicked => " + _adId);
        ADManager.getInstance().onAdEvent(7, 4, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdClosed(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onAdClosed => " + _adId);
        // The status becomes 5, not 1; since loadAd rejects only status 2, the caller can load
        // again from here.
        adStatus = 5;
        ADManager.getInstance().onAdEvent(7, 5, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
        adPosTag = null;
    }

    @Override
    public void onAdError(MMRewardVideoAd ad, MMAdError e) {
        Integer errorCode = null;
        String errorMessage = null;

        if (e != null) {
            errorCode = e.errorCode;
            errorMessage = e.errorMessage;
        }

        Log.e(TAG, "MI RewardAd onAdError => " + _adId + " : " + errorCode + " : " + errorMessage);
        // An error during display goes through the same failure counting, so the status becomes 1
        // or 0 and adPosTag is cleared.
        onFail(errorCode, errorMessage);
    }

    @Override
    public void onAdShown(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onAdShown => " + _adId);
        ADManager.getInstance().onAdEvent(7, 3, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }


    @Override
    public void onAdVideoSkipped(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onAdVideoSkipped => " + _adId);
        ADManager.getInstance().onAdEvent(7, 8, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdVideoComplete(MMRewardVideoAd ad) {
        Log.d(TAG, "MI RewardAd onAdVideoComplete => " + _adId);
        ADManager.getInstance().onAdEvent(7, 7, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
        Log.d(TAG, "MI RewardAd onAdReward => " + _adId);
        ADManager.getInstance().onAdEvent(7, 6, MIAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));

        // The status stays 4 until onAdClosed sets 5, so no reload starts while the ad is showing.
    }

}
