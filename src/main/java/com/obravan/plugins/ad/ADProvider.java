/*
 * Abstract base that each ad network integration extends. It carries two configs: the local object
 * from the SDK config file, set by GameApplication before onApplicationCreate, and the game's
 * ADConfig stored by initAd. Until initAd has stored a config, every enabled check returns false.
 * Subclasses supply loading, showing, closing and status for each ad type, plus the splash
 * provider.
 */
package com.obravan.plugins.ad;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.compat.FragmentActivity;

import org.json.JSONObject;

/**
 * Base of an ad provider. Ad types: 1 splash, 3 interstitial, 4 banner, 5 native, 7 reward video.
 */
public abstract class ADProvider {

    private JSONObject mConfig;
    private ADConfig mConfigOnline = null;

    /**
     * The provider's object from the SDK config file.
     */
    public void setConfig(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    public boolean isTestMode() {
        // Reads the TEST_MODE flag of the local config and gives false when the flag is absent.
        return mConfig.optBoolean("TEST_MODE", false);
    }

    public ADConfig getConfigOnline() {
        return mConfigOnline;
    }

    public boolean isInterstitialEnabled() {
        return mConfigOnline != null && mConfigOnline.isInterstitialEnabled();
    }

    public boolean isBannerEnabled() {
        return mConfigOnline != null && mConfigOnline.isBannerEnabled();
    }

    public boolean isNativeEnabled() {
        return mConfigOnline != null && mConfigOnline.isNativeEnabled();
    }

    public boolean isRewardEnabled() {
        return mConfigOnline != null && mConfigOnline.isRewardEnabled();
    }

    public abstract void onApplicationCreate(GameApplication app);

    public abstract void onUserAgreeProtocol(GameActivity activity, String appName);

    public abstract void onPermissionRequested();

    public abstract void onActivityCreate(GameActivity activity, Bundle savedInstanceState);

    public abstract void onActivityDestroy(GameActivity activity);

    public abstract int getId();

    /**
     * Keeps the game's ad settings; the provider creates its ad units from them.
     */
    public int initAd(GameActivity activity, ADConfig config) {
        // The base only stores the config and returns 1; an override that skips super leaves every
        // enabled check false.
        mConfigOnline = config;
        return 1;
    }

    public abstract int loadAd(GameActivity activity, int adType);

    /**
     * GameActivity calls this on the UI thread about once a second while it is resumed.
     */
    public abstract int onUpdate(GameActivity activity);

    public abstract String getBannerAdSize(GameActivity activity, JSONObject params);

    public abstract int showBannerAd(GameActivity activity, JSONObject params, int style, int align, int left, int bottom, int width, int height, int adPosTag);

    public abstract int closeBannerAd(GameActivity activity, JSONObject params, int adPosTag);

    public abstract String getNativeAdSize(GameActivity activity, JSONObject params);

    public abstract int showNativeAd(GameActivity activity, JSONObject params, int style, int align, int left, int bottom, int width, int height, int adPosTag);

    public abstract int closeNativeAd(GameActivity activity, JSONObject params, int adPosTag);

    public abstract int showInterstitialAd(GameActivity activity, JSONObject params);

    public abstract int showRewardAd(GameActivity activity, JSONObject params);

    public abstract int isAdVisible(GameActivity activity, int adType, int adPosTag);

    public abstract int getAdStatus(GameActivity activity, int adType);

    /**
     * SplashActivity calls this before GameActivity exists, which is why the parameter is a
     * FragmentActivity.
     */
    public abstract SplashADProvider getSplashAdProvider(FragmentActivity activity);

    public abstract String getAdId(int adType);
}
