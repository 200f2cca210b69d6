/*
 * Hosts the game in one FrameLayout and passes its lifecycle on to the account, ad and analytics
 * providers, which GameApplication has to install before onCreate runs. The running instance and
 * the game's IGameCallback are kept in static fields, so static entry points such as
 * startValidate, loginCallback and adEventCallback can reach them from any thread. While the
 * activity is resumed, a repeating runnable calls the ad provider's onUpdate about once a second.
 * Results meant for the game are posted to the UI thread and are dropped when no callback is set.
 */
package com.obravan.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.obravan.account.AccountManager;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The game's activity: a FrameLayout that the game and the ad overlays draw in, joined to the
 * account, ad and analytics providers' lifecycle.
 */
public class GameActivity extends FragmentActivity {

    private static final long UPDATE_INTERVAL_MS = 1000;

    private static GameActivity sInstance = null;
    private static IGameCallback sGameCallback = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mFrameLayout;

    /**
     * Re-posts itself each time it runs, so the single post in onResume keeps it running every
     * UPDATE_INTERVAL_MS until onPause removes it.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ADManager.getInstance().getADProvider().onUpdate(GameActivity.this);
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public static GameActivity getInstance() {
        return sInstance;
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    /**
     * The game hands its listener in here.
     */
    public void setGameCallback(IGameCallback callback) {
        // The field is static, so the callback outlives this activity instance and still receives
        // results delivered after a re-create.
        sGameCallback = callback;
    }

    public static void startValidate() {
        // Uses the static instance, which is null before onCreate and after onDestroy; in that
        // case the provider receives null.
        AccountManager.getInstance().getAccountProvider().doValidate(sInstance);
    }

    /**
     * 1 = validated, 2 = failed or cancelled.
     */
    public static void loginCallback(final int code) {
        toGame(callback -> callback.onLoginResult(code));
    }

    public static void adEventCallback(int adType, int event, int providerId, String adId, JSONObject params) {
        toGame(callback -> callback.onAdEvent(adType, event, providerId, adId, params));
    }

    /**
     * Delivery is posted even when the caller is already on the UI thread. sGameCallback is read
     * when the post runs, not when it is queued, so a callback set in between still receives the
     * result.
     */
    private static void toGame(final Consumer<IGameCallback> call) {
        App.runOnUiThread(() -> {
            if (sGameCallback != null) {
                call.accept(sGameCallback);
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);

        AccountManager.getInstance().getAccountProvider().onActivityCreate(this, savedInstanceState);
        ADManager.getInstance().getADProvider().onActivityCreate(this, savedInstanceState);
        GameApplication.getInstance().getAnalyticsProvider().onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameApplication.getInstance().getAnalyticsProvider().onActivityResume(this);
        mHandler.post(mUpdateRunnable);
    }

    @Override
    protected void onPause() {
        // Removing the runnable here stops the ad updates for as long as the activity is paused.
        mHandler.removeCallbacks(mUpdateRunnable);
        GameApplication.getInstance().getAnalyticsProvider().onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AccountManager.getInstance().getAccountProvider().onActivityDestroy(this);
        ADManager.getInstance().getADProvider().onActivityDestroy(this);
        // A newer instance may already have replaced sInstance in its own onCreate, so the field
        // is cleared only while it still points to this instance.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // The back key is always consumed and the provider decides what happens. On onExit,
        // whatever the flag, the code reports the exit, finishes the activity and kills the
        // process; onCancel leaves the game running.
        AccountManager.getInstance().getAccountProvider().doGameExit(this, new IExitCallback() {
            @Override
            public void onExit(boolean exit) {
                GameApplication.getInstance().getAnalyticsProvider().onAppExit(GameActivity.this);
                finish();
                Process.killProcess(Process.myPid());
            }

            @Override
            public void onCancel() {
            }
        });
        return true;
    }
}
