/*
 * Runs one whole game session through the SDK under Robolectric and prints each step. The steps
 * are splash to game activity, consent, login, ad loading and showing, the real-name dialog, an
 * analytics event and the back-key exit. Work that finishes on other threads is awaited with
 * waitFor, which idles the main looper until a condition holds. That makes the order matter: login
 * must succeed before account info is read, and ads must reach status 3 before they are shown. The
 * local game server collects the SDK's reports, and the run waits for them at the end.
 */
package com.obravan;

import static com.obravan.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountManager;
import com.obravan.account.AccountProvider;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IGameCallback;
import com.obravan.app.SplashActivity;
import com.obravan.gamesdk.R;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.server.GameServer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK started as an app under Robolectric, with a game's part played in a few lines (the
 * README's start command; surefire's default run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Holds answers from the game callback and the real-name callback in arrival order, so the
     * real-name answer is the second entry.
     */
    private final List<String> results = new ArrayList<>();

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void play() throws Exception {
        GameServer server = TestSupport.server();
        print("application " + GameApplication.getInstance().getClass().getSimpleName() + " started, game server stand-in on 127.0.0.1");

        // setup() runs the splash lifecycle, which starts the game activity; that intent is then
        // used to build GameActivity as a launch would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        print("splash went on to " + next.getComponent().getShortClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        game.setGameCallback(new IGameCallback() {
            @Override
            public void onLoginResult(int code) {
                results.add("login " + code);
                print("login result " + code);
            }

            @Override
            public void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params) {
                print("ad event type " + adType + " event " + event + " " + adId + " " + params);
            }
        });

        AccountProvider account = AccountManager.getInstance().getAccountProvider();
        ADProvider ads = ADManager.getInstance().getADProvider();
        // Consent comes before login and ad init, and onPermissionRequested is what lets the ad
        // SDK start.
        print("protocol agreed: " + account.onUserAgreeProtocol(game, null));
        ads.onUserAgreeProtocol(game, "Enjoy Game");
        ads.onPermissionRequested();

        // Validation mode 1 is a full login; the result arrives later through onLoginResult, so
        // the run waits for code 1.
        account.startLogin(game, "", "", "", 1);
        waitFor(() -> results.contains("login 1"));
        AccountInfo info = AccountManager.getInstance().getSDKAccountInfo();
        print("account " + info.getId() + " " + info.getNickname());

        // The banner (type 4) needs no loadAd call: initAd with banner enabled brings it to status
        // 3 by itself, while the reward video (type 7) is loaded explicitly.
        ads.initAd(game, new ADConfig(new JSONObject("{\"banner\":true,\"reward\":true}")));
        waitFor(() -> ads.getAdStatus(game, 4) == 3);
        ads.loadAd(game, 7);
        waitFor(() -> ads.getAdStatus(game, 7) == 3);
        print("show reward video: " + ads.showRewardAd(game, new JSONObject("{\"adPosTag\":1}")));
        print("show banner: " + ads.showBannerAd(game, null, 3, 3, 400, 200, 600, 160, 2));
        // Idling runs the posted view work, so the visibility read below sees the banner.
        shadowOf(Looper.getMainLooper()).idle();
        print("banner visible: " + ads.isAdVisible(game, 4, 2));

        // This answer lands after the login entry, which is why the wait is for results.size() ==
        // 2.
        AccountManager.getInstance().showRealNameDialog(game, 12345, false,
                (code, age, pi) -> results.add("real name " + code + " age " + age + " pi " + pi));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enjoy_realname_name_edit)).setText("张三");
        ((EditText) dialog.findViewById(R.id.enjoy_realname_idno_edit)).setText("11010519491231002X");
        dialog.findViewById(R.id.enjoy_realname_confirm_button).performClick();
        waitFor(() -> results.size() == 2);
        print(results.get(1));

        GameApplication.getInstance().getAnalyticsProvider().onEvent(game, "level_start", "1");
        // Analytics calls are recorded in MobclickAgent.CALLS, and the last entry is the one just
        // made.
        print("analytics: " + MobclickAgent.CALLS.get(MobclickAgent.CALLS.size() - 1));

        // The back key asks the SDK to exit, and idling runs its answer on the UI thread.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        print("exit: game finishing " + game.isFinishing());
        // Reports arrive over the network from other threads, so the count is awaited rather than
        // read at once.
        waitFor(() -> server.reports.size() >= 10);
        print("game server got " + server.reports.size() + " reports");
    }
}
