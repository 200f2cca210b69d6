/*
 * Configures one ad network behind ADProvider and runs its ads. onApplicationCreate reads the ad
 * IDs and sizes from the CONFIG object, or fixed IDs in test mode. The mediation SDK starts only
 * once the user's protocol agreement is stored in the MI_AD_INFO preferences. Because SDK start-up
 * is asynchronous, initAd can defer itself by setting needInitAd, and the SDK's success callback
 * then replays it with the last stored activity. Once the SDK is ready, initAd builds one
 * sub-provider per enabled ad type that has an ID. The load, show, close and status calls then
 * dispatch on the numeric ad type and return -1 (or a null size) when no matching provider exists.
 */
package com.obravan.plugins.ad.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import org.json.JSONObject;

/**
 * 小米广告
 */
public class MIAdProvider extends ADProvider {
    /**
     * Returned by getId to identify this provider.
     */
    static final int providerId = 4;

    /**
     * Splash settings are static and set per process in onApplicationCreate; test mode forces the
     * flag to 1, while release config defaults SPLASH_FLAG to 0.
     */
    static String SPLASH_AD_ID = null;
    static int SPLASH_AD_FLAG = 0;

    /**
     * These values are static, so initAd's overrides from the ext config apply process-wide.
     */
    static int AD_ERROR_MAX = 5;                         //触发最大广告失败错误阈值
    static int AD_ERROR_RESET_INTERVAL_MS = 60000;       //错误计数重置间隔
    /**
     * 1500000 ms is 25 minutes, the same default initAd resets to before applying
     * config.getExpireMinutes().
     */
    static int AD_EXPIRE_MS = 1500000;                   //广告过期时间

    private MIBannerAdProvider mBannerAdProvider;
    private MINativeAdProvider mNativeAdProvider;

    private String       mAppId              = null;
    private String       mInterstitialAdId   = null;
    private String       mBannerAdId         = null;
    /**
     * Banner and native sizes keep these defaults in test mode and when the release config omits
     * the size keys.
     */
    private int          mBannerWidth        = 600;
    private int          mBannerHeight       = 160;
    private String       mNativeAdId         = null;
    private int          mNativeWidth        = 960;
    private int          mNativeHeight       = 540;
    private String       mRewardAdId         = null;
    private boolean      mRewardAdIsLandscape = true;

    private MIInterstitialV2AdProvider mInterstitialAdProvider = null;
    private MIRewardAdManager mRewardAdManager = null;

    /**
     * Last activity seen; the SDK success callback passes it back into initAd, so a deferred
     * initAd can only be replayed after it is set.
     */
    private GameActivity _activity = null;
    private boolean      adInit = false;
    static int sdkInitState = 0; //0 : not, 1: init_ing, 2: init_ok, -1: init_failed
    /**
     * Set when initAd could not finish because the SDK was not ready; onSuccess clears it and
     * reruns initAd.
     */
    private boolean needInitAd = false;
    /**
     * Counts consecutive init failures for the retry limit in onFailed; reset on success or once
     * the limit is passed.
     */
    private int sdkInitRetryCount = 0;

    @Override
    public void onApplicationCreate(final GameApplication app) {
        // Only the main process reads the config and starts the SDK; other processes leave all IDs
        // null.
        if (!BaseUtils.isMainProcess(app)) {
            return;
        }

        try {
            // getJSONObject throws when "CONFIG" is missing, even in test mode, so the catch below
            // logs it and nothing is set or started.
            JSONObject config = getConfig().getJSONObject("CONFIG");

            if (isTestMode()) {
                // MI Test
                mAppId = "YOUR_MI_APP_ID";
                SPLASH_AD_ID = "YOUR_MI_SPLASH_AD_ID";
                SPLASH_AD_FLAG = 1;
                mInterstitialAdId = "YOUR_MI_INTERSTITIAL_AD_ID";
                mBannerAdId = "YOUR_MI_BANNER_AD_ID";
                mNativeAdId = "YOUR_MI_NATIVE_AD_ID";

                mRewardAdId = "YOUR_MI_REWARD_AD_ID";
                mRewardAdIsLandscape = true;
            } else {
                // MI Release
                mAppId = config.getString("APP_ID");
                // APP_ID, read with getString, throws if absent; these optString reads give "" for
                // missing keys, which later makes initAd skip that ad type through
                // TextUtils.isEmpty.
                SPLASH_AD_ID = config.optString("SPLASH_ID");
                SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);
                mInterstitialAdId = config.optString("INTERSTITIAL_ID");
                mBannerAdId = config.optString("BANNER_ID");
                mBannerWidth = config.optInt("BANNER_WIDTH", mBannerWidth);
                mBannerHeight = config.optInt("BANNER_HEIGHT", mBannerHeight);
                mNativeAdId = config.optString("NATIVE_ID");
                mNativeWidth = config.optInt("NATIVE_WIDTH", mNativeWidth);
                mNativeHeight = config.optInt("NATIVE_HEIGHT", mNativeHeight);
                mRewardAdId = config.optString("REWARD_ID");
                mRewardAdIsLandscape = config.optBoolean("REWARD_LANDSCAPE", true);
            }

            // Agreement stored on an earlier launch lets the SDK start here; otherwise the start
            // waits for onPermissionRequested.
            if (isUserProtocolAgreed()) {
                initSDK();
            }

            if (App.IS_DEBUG_MODE) {
                Log.d("ENJOY_AD", "MI APPID : " + mAppId);
                Log.d("ENJOY_AD", "MI SPLASH_AD_ID : " + SPLASH_AD_ID + " FLAG : " + SPLASH_AD_FLAG);
                Log.d("ENJOY_AD", "MI INTERSTITIAL_AD_ID  : " + mInterstitialAdId);
                Log.d("ENJOY_AD", "MI BANNER_AD_ID : " + mBannerAdId + " : ("+mBannerWidth+", "+mBannerHeight+")");
                Log.d("ENJOY_AD", "MI NATIVE_AD_ID : " + mNativeAdId + " : ("+mNativeWidth+", "+mNativeHeight+") "+ mRewardAdIsLandscape);
                Log.d("ENJOY_AD", "MI REWARD_AD_ID : " + mRewardAdId);
            }

        } catch (Exception e) {
            Log.e("ENJOY_AD", "MI AD Config Error => " + e, e);
        }
    }

    /**
     * Synchronized so the state check and the move to 1 happen as one step, including for retries
     * run from App.schedule; states 0 and -1 start a new attempt.
     */
    synchronized private void initSDK() {
        if (sdkInitState > 0) {
            Log.d("ENJOY_AD", "MI AD is initialized or initializing => " + sdkInitState);
            return;
        }

        sdkInitState = 1;
        Log.d("ENJOY_AD", "MI AD Start initializing => " + isTestMode());

        // Test mode turns on both debug and staging in the SDK config.
        MIMOAdSdkConfig config = new MIMOAdSdkConfig.Builder()
                .setDebug(isTestMode())
                .setStaging(isTestMode())
                .build();
        MiMoNewSdk.init(GameApplication.getInstance(), mAppId, BaseUtils.getAppName(GameApplication.getInstance()), config, new IMediationConfigInitListener() {
            @Override
            public void onSuccess() {
                Log.d("ENJOY_AD", "MI AD init success.");

                sdkInitState = 2;
                sdkInitRetryCount = 0;

                // A deferred initAd is replayed with _activity and getConfigOnline(), not with the
                // config object from the deferred call.
                if (needInitAd) {
                    needInitAd = false; // 此处自动需要初始化的话直接在这里自动初始化即可
                    initAd(_activity, getConfigOnline());
                }
            }

            @Override
            public void onFailed(int err) {
                Log.e("ENJOY_AD", "MI AD init failed => " + err + " : " + sdkInitRetryCount);
                sdkInitState = -1;

                // Trace: the first three failures each schedule another attempt 1000 ms later; the
                // fourth makes the count 4 > 3, resets it to 0 and stops with the state left at
                // -1, so only a later initAd or onPermissionRequested tries again.
                sdkInitRetryCount++;
                if (sdkInitRetryCount > 3) { // 3次作为重试上限
                    sdkInitRetryCount = 0;
                    return;
                }
                App.schedule(() -> { initSDK(); }, 1*1000);
            }
        });
    }

    private boolean isSDKReady() { return sdkInitState == 2; }

    /**
     * Any preferences error counts as not agreed.
     */
    private boolean isUserProtocolAgreed() {
        try {
            SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("MI_AD_INFO", Context.MODE_PRIVATE);
            return prefs.getBoolean("protocol_agreed", false);
        } catch (Exception ex) {
            Log.e("ENJOY_AD", "MI AD isUserProtocolAgreed Error => " + ex, ex);
        }
        return false;
    }

    private void updateUserProtocolStatus() {
        try {
            SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("MI_AD_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk in the background, but the in-memory preferences hold true at
            // once, so a following isUserProtocolAgreed already sees it.
            editor.putBoolean("protocol_agreed", true);
            editor.apply();
        } catch (Exception ex) {
            Log.e("ENJOY_AD", "MI AD updateUserProtocolStatus Error => " + ex, ex);
        }
    }

    @Override
    public void onUserAgreeProtocol(GameActivity activity, String appName) {
        // Records agreement only; starting the SDK is left to onPermissionRequested, which records
        // it again and calls initSDK.
        Log.d("ENJOY_AD", "MI AD SDK onUserAgreeProtocol.");
        updateUserProtocolStatus();
    }

    @Override
    public void onPermissionRequested() {
        Log.d("ENJOY_AD", "MI AD SDK onPermissionRequested.");
        updateUserProtocolStatus();
        initSDK();
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        _activity = activity;
    }

    @Override
    public void onActivityDestroy(GameActivity activity) {
        // Only these three providers are released here; mRewardAdManager stays, and initAd's null
        // check keeps reusing it.
        if (null != mInterstitialAdProvider) {
            mInterstitialAdProvider.onDestroy();
            mInterstitialAdProvider = null;
        }

        if (null != mBannerAdProvider) {
            mBannerAdProvider.onDestroy();
            mBannerAdProvider = null;
        }

        if (null != mNativeAdProvider) {
            mNativeAdProvider.onDestroy();
            mNativeAdProvider = null;
        }
        // The next initAd creates them again for the new activity.
        adInit = false;
    }

    @Override
    public int getId() { return providerId; }

    @Override
    public  int initAd(GameActivity activity, ADConfig config) {
        // Returns 0 on null arguments before anything is recorded.
        if (null == activity || null == config) {
            return 0;
        }
        super.initAd(activity, config);
        _activity = activity;

        // Both early returns below leave needInitAd set: 0 means agreement is still awaited, 1
        // means agreement exists but the SDK is starting or has failed.
        if (!isUserProtocolAgreed() && !isSDKReady()) { //NOTE: 未同意协议时先标记, SDK初始化成功后自动重新初始化广告
            Log.d("ENJOY_AD", "MI AD SDK User Protocol is waiting for confirm.");
            needInitAd = true;
            return 0;
        }

        if (sdkInitState < 2) {
            Log.d("ENJOY_AD", "MI AD SDK not init properly, need retry => " + sdkInitState);
            needInitAd = true;
            // A running attempt (state 1) is not restarted; states 0 and -1 trigger a fresh
            // initSDK.
            if (sdkInitState != 1) { initSDK(); }
            return 1;
        }

        needInitAd = false;
        // Ad providers are created once per activity. Later calls return 1 without reading the
        // config again.
        if (adInit) { return 1; }
        adInit = true;

        // For example, getExpireMinutes() of 10 gives 600000 ms, while 0 or less keeps the 1500000
        // ms default.
        AD_EXPIRE_MS = 25 * 60 * 1000; // 默认25分钟刷新广告
        if (config.getExpireMinutes() > 0) { AD_EXPIRE_MS = config.getExpireMinutes() * 60 * 1000; }

        JSONObject extCfg = config.getExtConfig();
        if (null != extCfg) {

            // Each key falls back to the current value, so an ext config without "emax" keeps
            // AD_ERROR_MAX as it was, 5 by default.
            AD_ERROR_MAX = extCfg.optInt("emax", AD_ERROR_MAX);
            AD_ERROR_RESET_INTERVAL_MS = extCfg.optInt("ereset", AD_ERROR_RESET_INTERVAL_MS);

            if (App.IS_DEBUG_MODE) {
                Log.i("ENJOY_AD", "MI AD AD_ERROR_MAX => " + AD_ERROR_MAX);
                Log.i("ENJOY_AD", "MI AD AD_ERROR_RESET_INTERVAL_MS => " + AD_ERROR_RESET_INTERVAL_MS);
            }
        }

        // A sub-provider is built only when its type is enabled, its ID is non-empty and none
        // exists yet; a release config without BANNER_ID leaves "" and so no banner provider.
        if (isInterstitialEnabled() && !TextUtils.isEmpty(mInterstitialAdId) && null == mInterstitialAdProvider) {
            mInterstitialAdProvider = new MIInterstitialV2AdProvider(activity, mInterstitialAdId);
        }
        if (isBannerEnabled() && !TextUtils.isEmpty(mBannerAdId) && null == mBannerAdProvider) {
            mBannerAdProvider = new MIBannerAdProvider(activity, mBannerAdId, mBannerWidth, mBannerHeight);
        }
        if (isNativeEnabled() && !TextUtils.isEmpty(mNativeAdId) && null == mNativeAdProvider) {
            mNativeAdProvider = new MINativeAdProvider(activity, mNativeAdId, mNativeWidth, mNativeHeight);
        }
        // For example, a REWARD_ID of "a,b" gives the manager two slot IDs, along with the
        // landscape flag.
        if (isRewardEnabled() && !TextUtils.isEmpty(mRewardAdId)  && null == mRewardAdManager) {
            // 多个激励广告位以逗号分隔
            mRewardAdManager = new MIRewardAdManager(activity, mRewardAdId.split(","), mRewardAdIsLandscape);
        }
        
        return 1;
    }

    @Override
    public int loadAd(GameActivity activity, int adType) {
        //NOTE: 小米SDK必须要 同意用户协议后, 再初始化
        if (!isSDKReady()) {
            // Returns -1 until the SDK reaches state 2, so loads issued during start-up are
            // dropped rather than queued.
            Log.e("ENJOY_AD", "MI AD loadAd => SDK not Init");
            return -1;
        }

        // Types 3, 4, 5 and 7 go to the interstitial, banner, native and reward providers; other
        // types or a missing provider give -1.
        if (3 == adType && null != mInterstitialAdProvider) { return mInterstitialAdProvider.loadAd(); }
        if (4 == adType && null != mBannerAdProvider) { return mBannerAdProvider.loadAd(); }
        if (5 == adType && null != mNativeAdProvider) { return mNativeAdProvider.loadAd(); }
        if (7 == adType && null != mRewardAdManager) { return mRewardAdManager.loadAd(); }

        return -1;
    }

    @Override
    public int onUpdate(GameActivity activity) {
        if (!isSDKReady()) { return 0; } //NOTE: SDK初始化是异步的, 可能未初始化完毕就运行本函数

        // Each existing provider gets a tick; the method returns 1 once the SDK is ready, even if
        // no providers were created.
        if (null != mInterstitialAdProvider) {
            mInterstitialAdProvider.onUpdate();
        }
        if (null != mBannerAdProvider) {
            mBannerAdProvider.onUpdate();
        }
        if (null != mNativeAdProvider) {
            mNativeAdProvider.onUpdate();
        }
        if (null != mRewardAdManager) {
            mRewardAdManager.onUpdate();
        }

        return 1;
    }

    @Override
    public String getBannerAdSize(GameActivity activity, JSONObject params) {
        // Null when no banner provider was created.
        return null != mBannerAdProvider ? mBannerAdProvider.getBannerAdSize() : null;
    }

    @Override
    public int showBannerAd(GameActivity activity, JSONObject params, int style, int align, int left, int bottom, int width, int height, int adPosTag) {
        // The first argument is the tag read from params by getAdPosTag, and the caller's adPosTag
        // parameter is passed as well.
        return (null != mBannerAdProvider) ? mBannerAdProvider.showBannerAd(getAdPosTag(params), style, align, left, bottom, width, height, adPosTag) : -1;
    }

    @Override
    public int closeBannerAd(GameActivity activity, JSONObject params, int adPosTag) {
        return (null != mBannerAdProvider) ? mBannerAdProvider.closeBannerAd() : -1;
    }

    @Override
    public String getNativeAdSize(GameActivity activity, JSONObject params) {
        return null != mNativeAdProvider ? mNativeAdProvider.getNativeAdSize() : null;
    }

    @Override
    public int showNativeAd(GameActivity activity, JSONObject params, int style, int align, int left, int bottom, int width, int height, int adPosTag) {
        return (null != mNativeAdProvider) ? mNativeAdProvider.showNativeAd(params, style, align, left, bottom, width, height, adPosTag) : -1;
    }

    @Override
    public int closeNativeAd(GameActivity activity, JSONObject params, int adPosTag) {
        return (null != mNativeAdProvider) ? mNativeAdProvider.closeNativeAd() : -1;
    }

    @Override
    public int showInterstitialAd(GameActivity activity, JSONObject params) {
        // The activity is stored before the checks, so even a refused call updates the activity a
        // replayed initAd will use.
        _activity = activity;
        if (!isSDKReady()) { return -1; }
        if (null == _activity) {
            return -1;
        }
        return (null != mInterstitialAdProvider) ? mInterstitialAdProvider.showInterstitialAd(getAdPosTag(params)) : -1;
    }

    @Override
    public int showRewardAd(GameActivity activity, JSONObject params) {
        _activity = activity;
        // Same order as showInterstitialAd: store the activity, then refuse with -1 while the SDK
        // is not ready or no reward manager exists.
        if (!isSDKReady()) { return -1; }
        if (null == _activity) {
            return -1;
        }
        return (null != mRewardAdManager) ? mRewardAdManager.showRewardAd(getAdPosTag(params)) : -1;
    }

    @Override
    public int isAdVisible(GameActivity activity, int adType, int adPosTag) {
        // Only banner and native report visibility, as 1 or 0; other types or a missing provider
        // give -1.
        if (adType == 4 && null != mBannerAdProvider) { return mBannerAdProvider.isAdVisible(adPosTag) ? 1 : 0; }
        if (adType == 5 && null != mNativeAdProvider) { return mNativeAdProvider.isAdVisible(adPosTag) ? 1 : 0; }

        return -1;
    }

    @Override
    public int getAdStatus(GameActivity activity, int adType) {
        // Unlike loadAd, status queries do not check SDK readiness; they only need the provider to
        // exist.
        if (3 == adType && null != mInterstitialAdProvider) { return mInterstitialAdProvider.getAdStatus(); }
        if (4 == adType && null != mBannerAdProvider) { return mBannerAdProvider.getAdStatus(); }
        if (5 == adType && null != mNativeAdProvider) { return mNativeAdProvider.getAdStatus(); }
        if (7 == adType && null != mRewardAdManager) { return mRewardAdManager.getAdStatus(); }

        return -1;
    }

    /**
     * A new splash provider is built on every call and is not kept by this class.
     */
    @Override
    public SplashADProvider getSplashAdProvider(FragmentActivity activity) { return new MISplashAdProvider(activity); }

    @Override
    public String getAdId(int adType) {
        // Type 1 returns the static splash ID, although this class keeps no splash sub-provider;
        // unknown types return null.
        switch (adType) {
            case 1: return SPLASH_AD_ID;       // 开屏
            case 3: return mInterstitialAdId;  // 插屏
            case 4: return mBannerAdId;        // Banner
            case 5: return mNativeAdId;        // 原生
            case 7: return mRewardAdId;        // 激励
        }

        return null;
    }

    /**
     * Null params give -1, while a missing key gives optInt's 0, so {"adPosTag":2} yields 2 and {}
     * yields 0.
     */
    static int getAdPosTag(JSONObject params) {
        if (null == params) { return -1; }
        return params.optInt("adPosTag");
    }
}
