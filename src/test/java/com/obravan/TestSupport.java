package com.obravan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obravan.net.Hosts;
import com.obravan.server.GameServer;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the game server stand-in on the config file's port, stand-ins reset, and waiting
 * for work that the SDK hands to other threads and back to the UI thread.
 */
public class TestSupport {

    private static GameServer sServer = null;

    /**
     * Call once the application exists (Hosts.BASE_URL is set from the config file).
     */
    public static synchronized GameServer server() throws Exception {
        if (sServer == null) {
            sServer = new GameServer(URI.create(Hosts.BASE_URL).getPort());
        }
        return sServer;
    }

    public static void resetStandIns() {
        MiCommplatform.getInstance().setLoginAnswer(0, null);
        MiCommplatform.getInstance().setExitCode(10001);
        MiMoNewSdk.setInitError(0);
        MiMoNewSdk.setLoadError(0);
        MobclickAgent.CALLS.clear();
    }

    /**
     * Runs the UI thread's tasks until the condition holds (5 s at most).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
