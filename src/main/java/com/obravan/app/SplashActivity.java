/*
 * Launcher that asks the ad provider for a splash ad. Without one it goes straight to
 * GameActivity; otherwise it hands its lifecycle and key events to the splash provider, which
 * loads the ad and later moves on.
 */
package com.obravan.app;

import android.os.Bundle;
import android.view.KeyEvent;

import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.SplashADProvider;

/**
 * Launcher: shows the ad provider's splash ad where one is available, then goes on to
 * GameActivity.
 */
public class SplashActivity extends FragmentActivity {

    private SplashADProvider mSplashAdProvider = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashADProvider splash = ADManager.getInstance().getADProvider().getSplashAdProvider(this);
        // The early return leaves mSplashAdProvider null, and the null checks in the lifecycle and
        // key methods rely on that.
        if (!splash.isAdAvailable(this)) {
            splash.toNextActivity(this);
            return;
        }
        mSplashAdProvider = splash;
        splash.onActivityCreate(this, savedInstanceState);
        splash.loadAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityResume(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The provider gets first claim on each key, and only the keys it does not consume reach
        // the default handling.
        if (mSplashAdProvider != null && mSplashAdProvider.onActivityKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
