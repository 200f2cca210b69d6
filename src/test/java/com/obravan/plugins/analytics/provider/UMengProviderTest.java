/*
 * Checks that UMengProvider turns game calls into UMeng SDK calls, using an SDK stub that appends
 * every call to MobclickAgent.CALLS as a readable string. setUp gives each test a started
 * GameActivity and an empty record. A test then either uses the application's own provider or
 * builds a fresh one through started, which runs the creation and preload steps before any
 * activity callback. Assertions compare the exact recorded strings, so the order and formatting of
 * SDK calls are part of what is tested.
 */
package com.obravan.plugins.analytics.provider;

import static org.junit.Assert.*;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.analytics.AnalyticsProvider;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UMengProviderTest {

    private final GameApplication app = GameApplication.getInstance();
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        // Cleared after the activity is set up, so the launch's own callbacks, such as onResume,
        // are not in the record each test checks.
        MobclickAgent.CALLS.clear();
    }

    /**
     * Runs the application-level start in order: create with the parsed config, then preload. The
     * tests send activity callbacks only after this returns.
     */
    private static UMengProvider started(String config) throws Exception {
        UMengProvider provider = new UMengProvider();
        provider.onApplicationCreate(GameApplication.getInstance(), new JSONObject(config));
        provider.onPreloadAsync();
        return provider;
    }

    /**
     * Matches by prefix, so "init" counts "init key, xiaomi, 1, null" but not "preInit key,
     * xiaomi".
     */
    private static long count(String prefix) {
        return MobclickAgent.CALLS.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void startInitialisesOnce() throws Exception {
        app.getAnalyticsProvider().onEvent(game, "opened");
        assertEquals(List.of("onEvent opened"), MobclickAgent.CALLS);
        MobclickAgent.CALLS.clear();
        UMengProvider provider = started("{\"CONFIG\":{\"APP_ID\":\"key\"}}");
        provider.onActivityCreate(game, null);
        // With the default config the SDK is pre-initialised and consent is submitted as granted.
        // Init then follows with channel xiaomi, device type 1 and no push secret, and page
        // collection is set last.
        assertEquals(List.of("preInit key, xiaomi", "submitPolicyGrantResult true", "init key, xiaomi, 1, null",
                "setPageCollectionMode LEGACY_AUTO"), MobclickAgent.CALLS);
    }

    @Test
    public void withoutAutoInitTheGameInitsAndLaterLaunchesRemember() throws Exception {
        // With AUTO_INIT false, neither start nor onActivityCreate initialises the SDK, and events
        // sent before init() do not reach it.
        String config = "{\"CONFIG\":{\"APP_ID\":\"key\",\"AUTO_INIT\":false}}";
        UMengProvider provider = started(config);
        provider.onActivityCreate(game, null);
        provider.onEvent(game, "dropped");
        assertEquals(0, count("init"));
        assertEquals(0, count("onEvent"));
        provider.init(game);
        provider.onEvent(game, "sent");
        assertEquals(1, count("init"));
        assertEquals(1, count("onEvent sent"));
        // A new provider built from the same AUTO_INIT false config now initialises during start,
        // raising the count from 1 to 2. The earlier init() is therefore remembered beyond the
        // provider instance.
        started(config);
        assertEquals(2, count("init"));
    }

    @Test
    public void configWithoutAppIdStopsTheStart() {
        // Both an object without CONFIG and a null config are rejected during creation, with the
        // same message.
        for (JSONObject config : new JSONObject[]{new JSONObject(), null}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new UMengProvider().onApplicationCreate(app, config));
            assertEquals("UMeng Analytics Provider Config Error!", e.getMessage());
        }
    }

    @Test
    public void gameActivityLifecycleReachesTheSdk() {
        // The stub records the activity's class name, so these two entries show the activity's own
        // pause and resume reach the SDK.
        controller.pause().resume();
        assertEquals(List.of("onPause GameActivity", "onResume GameActivity"), MobclickAgent.CALLS);
    }

    @Test
    public void gameCallsReachTheSdkOnlyAfterInit() throws Exception {
        UMengProvider notReady = started("{\"CONFIG\":{\"APP_ID\":\"key\",\"AUTO_INIT\":false}}");
        AnalyticsProvider ready = app.getAnalyticsProvider();
        // Each pass starts from an empty record, so the list checked after the loop holds the
        // calls of the ready provider alone.
        for (AnalyticsProvider provider : new AnalyticsProvider[]{notReady, ready}) {
            MobclickAgent.CALLS.clear();
            provider.onEvent(game, "e1");
            provider.onEvent(game, "e2", "label");
            provider.onEvent(game, "e3", Map.of("n", 5));
            provider.bonus(game, "gem", 2, 1.5f, 3);
            provider.use(game, "gem", 1, 2f);
            provider.buy(game, "gem", 1, 2f);
            provider.startLevel(game, "L1");
            provider.finishLevel(game, "L1");
            provider.failLevel(game, "L1");
            provider.reportError(app, "boom");
            provider.onAccountSignIn("u1", "mi");
            provider.onAccountSignOut();
            provider.onPaymentStart(game, "mi", "o1", 6.0, "i1", "Gem", 1);
            provider.onPaymentEnd(game, "mi", "o1", 6.0, "i1", "Gem", 1, 0);
        }
        // Map attributes print sorted by key because the stub copies them into a TreeMap. For
        // example, bonus("gem", 2, 1.5f, 3) becomes game_amount=2, game_bonus_source=3,
        // game_coin=1.5, game_item=gem. Starting, finishing and failing a level give game_status
        // 0, 1 and -1.
        assertEquals(List.of("onEvent e1", "onEvent e2, label", "onEvent e3, {n=5}",
                "onEvent um_plus_game_bonus, {game_amount=2, game_bonus_source=3, game_coin=1.5, game_item=gem}",
                "onEvent um_plus_game_use, {game_amount=1, game_coin=2.0, game_item=gem}",
                "onEvent um_plus_game_buy, {game_amount=1, game_coin=2.0, game_item=gem}",
                "onEvent um_plus_game_level, {game_level=L1, game_status=0}",
                "onEvent um_plus_game_level, {game_level=L1, game_status=1}",
                "onEvent um_plus_game_level, {game_level=L1, game_status=-1}",
                "reportError boom", "onProfileSignIn u1", "onProfileSignOff",
                "onEvent payment_start, {amount=6.0, cpid=mi, itemid=i1, itemname=Gem, paytype=1}",
                "onEvent payment_end, {amount=6.0, cpid=mi, itemid=i1, itemname=Gem, paytype=1, result=0}"),
                MobclickAgent.CALLS);
    }
}
