/*
 * Exercises the ad provider under Robolectric: SDK start after consent and its retry, unit
 * creation from the ad config, banner and native placement in the game's frame layout,
 * interstitial and reward flows, failure limits, expiry upkeep and the splash ad. Status codes
 * seen here are -1 for a unit left off, 0 disabled after failures, 1 idle, 2 loading, 3 loaded and
 * 5 after an interstitial was shown. Game events are recorded as "adType:event", with types 1
 * splash, 3 interstitial, 4 banner, 5 native and 7 reward. Loads finish on the main looper, so
 * tests idle it before reading status.
 */
package com.obravan.plugins.ad.provider;

import static com.obravan.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravan.GameRecorder;
import com.obravan.TestSupport;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.SplashActivity;
import com.obravan.gamesdk.R;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADManager;
import com.obravan.server.GameServer;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MIAdProviderTest {

    /**
     * Turns on every unit type that initAd reads.
     */
    private static final String ALL_ON = "{\"interstitial\":true,\"banner\":true,\"native\":true,\"reward\":true}";

    private GameServer server;
    private GameActivity game;
    private MIAdProvider provider;
    private final GameRecorder recorder = new GameRecorder();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.resetStandIns();
        // Tests and ad settings change these statics, so each test restarts from an unstarted SDK,
        // a failure limit of 5 and a reset interval of 60000 ms.
        MIAdProvider.sdkInitState = 0;
        MIAdProvider.AD_ERROR_MAX = 5;
        MIAdProvider.AD_ERROR_RESET_INTERVAL_MS = 60000;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.setGameCallback(recorder);
        provider = (MIAdProvider) ADManager.getInstance().getADProvider();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * initAd returns 1 only once sdkInitState reaches 2, so consent and the wait must come first.
     */
    private void ready(String adConfig) throws Exception {
        provider.onPermissionRequested();
        waitFor(() -> MIAdProvider.sdkInitState == 2);
        assertEquals(1, provider.initAd(game, new ADConfig(new JSONObject(adConfig))));
    }

    private RelativeLayout overlay(int index) {
        return (RelativeLayout) game.getFrameLayout().getChildAt(index);
    }

    @Test
    public void sdkStartsAfterConsentAndRunsTheRecordedInit() throws Exception {
        // Before consent initAd returns 0 and creates no units, so type 3 reads -1. The config is
        // still kept: after consent the interstitial reaches status 1 without another initAd.
        assertEquals(0, provider.initAd(game, new ADConfig(new JSONObject(ALL_ON))));
        assertEquals(0, MIAdProvider.sdkInitState);
        assertEquals(-1, provider.getAdStatus(game, 3));
        provider.onPermissionRequested();
        waitFor(() -> provider.getAdStatus(game, 3) == 1);
        // The next launch starts the SDK at once from the stored consent.
        MIAdProvider.sdkInitState = 0;
        // A new provider with the same config starts the SDK during onApplicationCreate (state 1),
        // using the consent stored by the earlier call.
        MIAdProvider next = new MIAdProvider();
        next.setConfig(provider.getConfig());
        next.onApplicationCreate(GameApplication.getInstance());
        assertEquals(1, MIAdProvider.sdkInitState);
    }

    @Test
    public void failedInitIsRetried() throws Exception {
        MiMoNewSdk.setInitError(-7);
        provider.onPermissionRequested();
        // Error -7 sets state -1. Once the error is cleared the provider reaches 2 on its own,
        // without another onPermissionRequested.
        waitFor(() -> MIAdProvider.sdkInitState == -1);
        MiMoNewSdk.setInitError(0);
        waitFor(() -> MIAdProvider.sdkInitState == 2);
    }

    @Test
    public void initAdCreatesEnabledUnitsAndTakesSettings() throws Exception {
        // expire is in minutes, so 30 becomes 30 * 60000 = 1800000 ms; ext.emax and ext.ereset set
        // the failure limit and the reset interval as given.
        ready("{\"interstitial\":true,\"reward\":true,\"expire\":30,\"ext\":{\"emax\":2,\"ereset\":100}}");
        assertEquals(1800000, MIAdProvider.AD_EXPIRE_MS);
        assertEquals(2, MIAdProvider.AD_ERROR_MAX);
        assertEquals(100, MIAdProvider.AD_ERROR_RESET_INTERVAL_MS);
        assertEquals(1, provider.getAdStatus(game, 3));
        assertEquals(1, provider.getAdStatus(game, 7));
        // Banner and native were left off, so their status is -1 and the banner has no size.
        assertEquals(-1, provider.getAdStatus(game, 4));
        assertEquals(-1, provider.getAdStatus(game, 5));
        assertNull(provider.getBannerAdSize(game, null));
        // A recreated activity gets its units again.
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().recreate().get();
        assertEquals(1, provider.initAd(next, new ADConfig(new JSONObject(ALL_ON))));
        assertEquals(1, provider.getAdStatus(next, 3));
    }

    @Test
    public void bannerShowsInTheOverlayAndCloses() throws Exception {
        ready(ALL_ON);
        assertEquals("600,160", provider.getBannerAdSize(game, null));
        // Loads that a later show replaces, one failing and one not, leave the last banner alone.
        MiMoNewSdk.setLoadError(-1);
        provider.showBannerAd(game, null, 3, 3, 500, 300, 600, 100, 7);
        MiMoNewSdk.setLoadError(0);
        provider.showBannerAd(game, null, 3, 3, 500, 300, 600, 100, 7);
        assertEquals(1, provider.showBannerAd(game, new JSONObject("{\"adPosTag\":7}"), 3, 3, 500, 300, 600, 100, 7));
        idle();
        RelativeLayout layout = overlay(0);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The overlay holds three children: the ad container at index 0, which has the one banner
        // view, and at index 2 the view that closes the overlay when clicked.
        assertEquals(3, layout.getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        // Align 3 on x 500, y 300 with width 600 and height 100 gives left 500 - 600/2 = 200 and
        // bottom 300 - 100 = 200.
        assertEquals(200, lp.leftMargin);
        assertEquals(200, lp.bottomMargin);
        assertEquals(1, ((ViewGroup) layout.getChildAt(0)).getChildCount());
        assertEquals(List.of("4:2", "4:3"), recorder.adEvents);
        // Position 0 matches any shown position, while 8 differs from the shown 7.
        assertEquals(1, provider.isAdVisible(game, 4, 7));
        assertEquals(1, provider.isAdVisible(game, 4, 0));
        assertEquals(0, provider.isAdVisible(game, 4, 8));
        layout.getChildAt(2).performClick();
        idle();
        // Clicking the close view hides the overlay; after closeBannerAd the game has seen exactly
        // one close event, 4:5.
        assertEquals(View.GONE, layout.getVisibility());
        provider.closeBannerAd(game, null, 0);
        idle();
        assertEquals(List.of("4:2", "4:3", "4:5"), recorder.adEvents);
        assertEquals(0, provider.isAdVisible(game, 4, 0));
    }

    @Test
    public void bannerAndNativePlacementByAlignment() throws Exception {
        ready(ALL_ON);
        // Each row is align, left margin, bottom margin for x 500, y 300, width 600, height 100.
        // Left is x for align 2, 5 and 7 (500), x - w/2 for 1, 3 and 9 (200), and x - w for 4, 6
        // and 8 (-100). Bottom is y - h for 2, 3 and 4 (200), y - h/2 for 1, 5 and 6 (250), and y
        // for 7, 8 and 9 (300).
        int[][] cases = {{1, 200, 250}, {2, 500, 200}, {4, -100, 200}, {5, 500, 250}, {6, -100, 250}, {8, -100, 300}, {9, 200, 300}, {7, 500, 300}};
        for (int[] c : cases) {
            provider.showBannerAd(game, null, 0, c[0], 500, 300, 600, 100, 0);
            idle();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlay(0).getChildAt(0).getLayoutParams();
            assertEquals("align " + c[0], c[1], lp.leftMargin);
            assertEquals("align " + c[0], c[2], lp.bottomMargin);
        }
        // Repeated shows reuse the single banner view instead of stacking new ones.
        assertEquals(1, overlay(0).getChildCount());
        // Native ads get a second overlay; align 4 gives left 500 - 300 = 200 and bottom 400 - 100
        // = 300.
        provider.loadAd(game, 5);
        idle();
        provider.showNativeAd(game, null, 0, 4, 500, 400, 300, 100, 0);
        idle();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlay(1).getChildAt(0).getLayoutParams();
        assertEquals(200, lp.leftMargin);
        assertEquals(300, lp.bottomMargin);
    }

    @Test
    public void nativeAdFillsItsLayout() throws Exception {
        ready(ALL_ON);
        assertEquals("960,540", provider.getNativeAdSize(game, null));
        // Nothing is loaded yet, so show returns 0.
        assertEquals(0, provider.showNativeAd(game, null, 0, 1, 500, 400, 300, 100, 0));
        assertEquals(1, provider.loadAd(game, 5));
        idle();
        assertEquals(3, provider.getAdStatus(game, 5));
        // ad_padding grows the view: width 300 + 10 + 10 = 320 and height 100 + 5 + 5 = 110. Left
        // margin 340 centres the 320-wide view on x 500, and the padding is set inside the view.
        JSONObject params = new JSONObject("{\"adPosTag\":5,\"ad_padding\":{\"left\":10,\"right\":10,\"top\":5,\"bottom\":5}}");
        assertEquals(1, provider.showNativeAd(game, params, 0, 1, 500, 400, 300, 100, 0));
        idle();
        View ad = overlay(0).getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(320, lp.width);
        assertEquals(110, lp.height);
        assertEquals(340, lp.leftMargin);
        assertEquals(350, lp.bottomMargin);
        assertEquals(10, ad.getPaddingLeft());
        assertEquals("查看详情", ((TextView) ad.findViewById(R.id.view_ad_cta)).getText().toString());
        ImageView image = ad.findViewById(R.id.view_large_image);
        // The large image is set asynchronously, so it is awaited.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(1, provider.isAdVisible(game, 5, 5));
        assertEquals(0, provider.isAdVisible(game, 5, 6));
        // Clicking the call-to-action sends event 4 to the game.
        ad.findViewById(R.id.view_ad_cta).performClick();
        idle();
        assertEquals(List.of("5:3", "5:4"), recorder.adEvents);
        provider.closeNativeAd(game, null, 0);
        idle();
        assertEquals(List.of("5:3", "5:4", "5:5"), recorder.adEvents);
        // After close the status stays 3, and the next show fills the layout with a video: its
        // container is visible and holds one view.
        assertEquals(3, provider.getAdStatus(game, 5));
        provider.showNativeAd(game, null, 0, 1, 500, 400, 300, 100, 0);
        idle();
        ViewGroup video = overlay(0).getChildAt(0).findViewById(R.id.view_video_container);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(1, video.getChildCount());
        // A failed refill leaves the shown ad on screen.
        MiMoNewSdk.setLoadError(-1);
        assertEquals(1, provider.loadAd(game, 5));
        idle();
        assertEquals(1, provider.isAdVisible(game, 5, 0));
    }

    @Test
    public void interstitialShowsOnce() throws Exception {
        ready(ALL_ON);
        // Nothing is loaded, so show returns 0; the second loadAd returns 2 because a load is
        // already running.
        assertEquals(0, provider.showInterstitialAd(game, null));
        assertEquals(1, provider.loadAd(game, 3));
        assertEquals(2, provider.loadAd(game, 3));
        idle();
        assertEquals(3, provider.getAdStatus(game, 3));
        assertEquals(1, provider.showInterstitialAd(game, new JSONObject("{\"adPosTag\":2}")));
        // The first show uses up the ad, so a second show returns 0 and the status becomes 5.
        assertEquals(0, provider.showInterstitialAd(game, null));
        idle();
        assertEquals(5, provider.getAdStatus(game, 3));
        assertEquals(List.of("3:2", "3:3", "3:7", "3:5"), recorder.adEvents);
    }

    @Test
    public void rewardVideoRewardsTheGame() throws Exception {
        ready(ALL_ON);
        // loadAd returns 1 and moves the status to 2, and a repeat returns 2 while the load runs.
        assertEquals(0, provider.showRewardAd(game, null));
        assertEquals(1, provider.loadAd(game, 7));
        assertEquals(2, provider.getAdStatus(game, 7));
        assertEquals(2, provider.loadAd(game, 7));
        idle();
        assertEquals(3, provider.getAdStatus(game, 7));
        assertEquals(1, provider.showRewardAd(game, new JSONObject("{\"adPosTag\":9}")));
        idle();
        // The list ends with 7:2 because the provider starts a new load after the close, which has
        // finished by the status check.
        assertEquals(List.of("7:2", "7:3", "7:7", "7:6", "7:5", "7:2"), recorder.adEvents);
        assertEquals(3, provider.getAdStatus(game, 7));
        // The reward and the later close both carry the position.
        for (int event : new int[]{6, 5}) {
            waitFor(() -> server.reports.stream().anyMatch(r -> r.optInt("ad_event") == event
                    && r.optJSONObject("params").optInt("adPosTag") == 9));
        }
    }

    @Test
    public void failuresDisableEachUnitUntilTheResetInterval() throws Exception {
        ready(ALL_ON);
        // A reward unit built directly, which follows the same failure limit as the provider's own
        // units.
        MIRewardAdProvider reward = new MIRewardAdProvider(game, "r", true);
        MIAdProvider.AD_ERROR_MAX = 2;
        MiMoNewSdk.setLoadError(-300);
        // With limit 2 and every load failing, status stays 1 after the first and second failed
        // rounds and turns 0 on the third.
        for (int expected : new int[]{1, 1, 0}) {
            provider.loadAd(game, 3);
            provider.loadAd(game, 5);
            reward.loadAd();
            idle();
            assertEquals(expected, provider.getAdStatus(game, 3));
            assertEquals(expected, provider.getAdStatus(game, 5));
            assertEquals(expected, reward.getAdStatus());
        }
        assertTrue(recorder.adEvents.containsAll(List.of("3:1", "5:1", "7:1")));
        // A zero interval has passed after 2 ms, so onUpdate brings every unit back to status 1.
        MIAdProvider.AD_ERROR_RESET_INTERVAL_MS = 0;
        Thread.sleep(2);
        provider.onUpdate(game);
        reward.onUpdate();
        assertEquals(1, provider.getAdStatus(game, 3));
        assertEquals(1, provider.getAdStatus(game, 5));
        assertEquals(1, reward.getAdStatus());
    }

    @Test
    public void rewardManagerPriorityAndLoading() {
        MIAdProvider.AD_ERROR_MAX = 0;
        MiMoNewSdk.setLoadError(-1);
        // Splitting " a, ,b" gives three ids, the middle one blank.
        MIRewardAdManager manager = new MIRewardAdManager(game, " a, ,b".split(","), true);
        assertEquals(1, manager.getAdStatus());
        assertEquals(1, manager.loadAd());
        assertEquals(2, manager.loadAd());
        idle();
        // After the failed loads the manager is back at 1 and can be loaded again.
        assertEquals(1, manager.getAdStatus());
        MiMoNewSdk.setLoadError(0);
        assertEquals(1, manager.loadAd());
        assertEquals(2, manager.getAdStatus());
        idle();
        assertEquals(3, manager.getAdStatus());
        // With an ad loaded, loadAd also returns 2.
        assertEquals(2, manager.loadAd());
        assertEquals(1, manager.showRewardAd(0));
        // The first show uses the loaded ad, leaving nothing for a second.
        assertEquals(0, manager.showRewardAd(0));
        // A list of only blank ids leaves no unit, so the status is 0.
        assertEquals(0, new MIRewardAdManager(game, new String[]{" "}, true).getAdStatus());
    }

    @Test
    public void gameActivityUpkeepReloadsExpiredAds() throws Exception {
        ready(ALL_ON);
        provider.loadAd(game, 3);
        provider.loadAd(game, 5);
        idle();
        assertEquals(3, provider.getAdStatus(game, 3));
        // Zero expiry makes every loaded ad stale, and two seconds of main-looper time let
        // GameActivity's upkeep mark the interstitial unloaded (status 1).
        MIAdProvider.AD_EXPIRE_MS = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, provider.getAdStatus(game, 3));
        // Expired native ads are dropped, so the next load fetches new ones.
        provider.loadAd(game, 5);
        assertEquals(2, provider.getAdStatus(game, 5));
        assertEquals(3, provider.getAdStatus(game, 4));
        assertEquals("mi-splash-ad-id", provider.getAdId(1));
        assertEquals("mi-banner-ad-id", provider.getAdId(4));
        // The reward type gives all its ids joined by commas, and type 2 gives null.
        assertEquals("mi-reward-ad-id-1,mi-reward-ad-id-2", provider.getAdId(7));
        assertNull(provider.getAdId(2));
    }

    private ActivityController<SplashActivity> splash() throws Exception {
        // The splash ad needs a started SDK, so consent and the wait come before the splash
        // activity is built.
        provider.onPermissionRequested();
        waitFor(() -> MIAdProvider.sdkInitState == 2);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void splashShowsItsAdThenGoesOn() throws Exception {
        ActivityController<SplashActivity> controller = splash();
        SplashActivity activity = controller.get();
        idle();
        ViewGroup container = activity.findViewById(R.id.splash_container);
        assertEquals(1, container.getChildCount());
        // The game is not started while the splash ad shows; it starts after MMAdSplash.SHOW_MS of
        // main-looper time.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MMAdSplash.SHOW_MS));
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Splash events go to the server reports, not to the game callback.
        assertTrue(recorder.adEvents.isEmpty());
        waitFor(() -> server.reports.stream().anyMatch(r -> r.optInt("ad_type") == 1 && r.optInt("ad_event") == 3));
    }

    @Test
    public void splashWaitsForResumeAndSkipsOnErrorOrWithoutAd() throws Exception {
        ActivityController<SplashActivity> controller = splash();
        idle();
        // While paused, the end of the ad does not start the game; resuming starts it at once.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MMAdSplash.SHOW_MS));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());

        // A load error makes the splash finish without an ad.
        MiMoNewSdk.setLoadError(-1);
        SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertTrue(failed.isFinishing());

        // With SPLASH_AD_FLAG 0 the splash skips the ad and goes on during setup; the static flag
        // is set back right after.
        MIAdProvider.SPLASH_AD_FLAG = 0;
        SplashActivity noAd = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MIAdProvider.SPLASH_AD_FLAG = 1;
        assertTrue(noAd.isFinishing());
        assertNotNull(shadowOf(noAd).getNextStartedActivity());
    }
}
