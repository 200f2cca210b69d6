/*
 * Shows a full-screen Xiaomi splash ad inside a splash activity, then moves on to the next
 * activity. onActivityCreate sets the layout, fixes landscape and creates the SDK splash object,
 * which loadAd uses afterwards. loadAd checks the shared SDK init state in MIAdProvider: it loads
 * now, retries once after 500 ms, or skips the ad. The SDK callbacks report events through
 * ADManager, and they leave through toNextActivity either directly or by way of the canJump flag.
 * The flag, together with the pause and resume hooks, makes navigation happen only while the
 * activity is in the foreground.
 */
package com.obravan.plugins.ad.provider;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.obravan.app.App;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.R;
import com.obravan.plugins.ad.SplashADProvider;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public class MISplashAdProvider extends SplashADProvider implements MMAdSplash.SplashAdInteractionListener {
    private static final int MI_SPLASH_AD_TIME_OUT = 3000;

    private final FragmentActivity mActivity;
    private MMAdSplash mAdSplash;
    /**
     * False after a pause and true after a resume; it starts as false, so the first resume does
     * not navigate.
     */
    private boolean canJump = false;

    MISplashAdProvider(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityCreate(final FragmentActivity activity, final Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);

        activity.setContentView(R.layout.enjoy_mi_splash_activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mAdSplash = new MMAdSplash(activity, MIAdProvider.SPLASH_AD_ID);
        mAdSplash.onCreate();
        Log.d("ENJOY_AD", "MI SplashAd Initialized => " + MIAdProvider.SPLASH_AD_ID);
    }

    @Override
    public void loadAd(final FragmentActivity activity) {
        super.loadAd(activity);

        // sdkInitState: 2 = initialized, 1 = initializing
        if (MIAdProvider.sdkInitState == 2) {
            loadSplashAd(activity);
        } else if (MIAdProvider.sdkInitState == 1) {
            Log.d("ENJOY_AD", "MI SplashAd lazy load => SDK Initializing.");
            // This is a single delayed attempt: loadSplashAd does not check the init state again,
            // so a failure at that point falls into its catch block.
            App.runOnUiThread(() -> loadSplashAd(activity), 500);
        } else {
            Log.w("ENJOY_AD", "MI SplashAd loadAd Error => SDK NOT Initialized.");
            toNextActivity(activity);
        }
    }

    private void loadSplashAd(final FragmentActivity activity) {
        try {
            ViewGroup container = activity.findViewById(R.id.splash_container);
            MMAdConfig adConfig = new MMAdConfig();
            adConfig.supportDeeplink = true;

            adConfig.imageHeight = 1080;
            adConfig.imageWidth = 1920;
            adConfig.viewWidth = 1920;
            adConfig.viewHeight = 1080;
            // The SDK is given 3000 ms to deliver the splash ad.
            adConfig.splashAdTimeOut = MI_SPLASH_AD_TIME_OUT;
            // set ad activity
            adConfig.setSplashActivity(activity);
            // set ad container
            adConfig.setSplashContainer(container);

            Log.d("ENJOY_AD", "MI SplashAd Loading => " + MIAdProvider.SPLASH_AD_ID);
            mAdSplash.load(adConfig, this);
        } catch (Exception e) {
            Log.e("ENJOY_AD", "MI SplashAd loadAd Error => " + e, e);
            // Any exception while loading skips the ad and goes straight to the next activity.
            toNextActivity(activity);
        }
    }

    @Override
    public boolean isAdAvailable(FragmentActivity activity) {
        // The ad is offered only when the shared flag is 1 and the splash id is not empty.
        final boolean result = MIAdProvider.SPLASH_AD_FLAG == 1 && !TextUtils.isEmpty(MIAdProvider.SPLASH_AD_ID);
        Log.d("ENJOY_AD", "MI SplashAd Enabled => " + result);
        return result;
    }

    @Override
    public String getAdId() {
        return MIAdProvider.SPLASH_AD_ID;
    }

    @Override
    public void onAdSkip() {
        Log.d("ENJOY_AD", "MI SplashAd onAdSkip");
        next();
    }

    @Override
    public void onError(MMAdError error) {
        Log.e("ENJOY_AD", "MI SplashAd onNoAD : " + error);
        // Uses the activity captured in the constructor, not one passed by the SDK.
        toNextActivity(mActivity);
    }

    @Override
    public void onAdShow() {
        Log.d("ENJOY_AD", "MI SplashAd onAdShow");
        // The provider's own timeout is turned off once the ad is on screen, so it cannot cut the
        // ad short.
        disableTimeOutHandler();
        ADManager.getInstance().onAdEvent(false, 1, 3, getId(), getAdId(), null);
    }

    @Override
    public void onAdClicked() {
        Log.d("ENJOY_AD", "MI SplashAd onAdClicked");
        ADManager.getInstance().onAdEvent(false, 1, 4, getId(), getAdId(), null);
    }

    @Override
    public void onAdDismissed() {
        Log.d("ENJOY_AD", "MI SplashAd onAdDismissed");
        next();
    }

    /**
     * The first dismiss or skip while paused only sets the flag, and the next onActivityResume
     * then navigates. In the foreground, where a resume has already set the flag, the call
     * navigates at once.
     */
    private void next() {
        if (canJump) {
            toNextActivity(mActivity);
        } else {
            canJump = true;
        }
    }

    @Override
    public void onActivityPause(FragmentActivity activity) {
        super.onActivityPause(activity);
        canJump = false;
    }

    @Override
    public void onActivityResume(FragmentActivity activity) {
        super.onActivityResume(activity);
        if (canJump) {
            toNextActivity(mActivity);
        }
        canJump = true;
    }

    @Override
    public int getId() {
        return MIAdProvider.providerId;
    }

    @Override
    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        // Reports back and home as handled, so the splash screen does not react to them.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME;
    }

}
