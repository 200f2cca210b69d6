/*
 * Shared timing for splash ads. loadAd starts a five-second timer that moves on to GameActivity,
 * and disableTimeOutHandler cancels it. toNextActivity guards the hand-off so it happens only once
 * per provider instance.
 */
package com.obravan.plugins.ad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.obravan.app.GameActivity;
import com.obravan.compat.FragmentActivity;

/**
 * Base of a splash ad: when no ad shows within the time-out, the splash goes on to GameActivity.
 */
public abstract class SplashADProvider {

    private static final long TIME_OUT_MS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTimeOutRunnable = null;
    private boolean mNextStarted = false;

    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
    }

    public void loadAd(final FragmentActivity activity) {
        // Without this base call no time-out is set, and the splash then waits on the ad alone.
        mTimeOutRunnable = () -> toNextActivity(activity);
        mHandler.postDelayed(mTimeOutRunnable, TIME_OUT_MS);
    }

    public void disableTimeOutHandler() {
        if (mTimeOutRunnable != null) {
            mHandler.removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = null;
        }
    }

    /**
     * Starts GameActivity and finishes the splash, once.
     */
    public void toNextActivity(FragmentActivity activity) {
        // Both the timer and an ad callback may call this method; the flag turns the second call
        // into a no-op, so GameActivity is started only once.
        if (mNextStarted) {
            return;
        }
        mNextStarted = true;
        // Cancelling here stops the timer from firing after a hand-off that the ad triggered.
        disableTimeOutHandler();
        activity.startActivity(new Intent(activity, GameActivity.class));
        activity.finish();
    }

    public void onActivityPause(FragmentActivity activity) {
    }

    public void onActivityResume(FragmentActivity activity) {
    }

    public abstract boolean isAdAvailable(FragmentActivity activity);

    public abstract String getAdId();

    public abstract int getId();

    public abstract boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event);
}
