/*
 * Checks the first launch. The configured account, ad and analytics providers are in place at
 * application start, and the splash hands over to GameActivity and finishes. GameActivity
 * registers itself as the current instance and as the account provider's activity, and both
 * references are cleared when it is destroyed.
 */
package com.obravan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.obravan.account.AccountManager;
import com.obravan.account.provider.MIAccountProvider;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.provider.MIAdProvider;
import com.obravan.plugins.analytics.provider.UMengProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchGoesFromSplashToTheGameWithTheProviders() {
        assertTrue(AccountManager.getInstance().getAccountProvider() instanceof MIAccountProvider);
        assertTrue(ADManager.getInstance().getADProvider() instanceof MIAdProvider);
        assertTrue(GameApplication.getInstance().getAnalyticsProvider() instanceof UMengProvider);
        // The ad provider's config holds the ad SDK settings under CONFIG.
        assertEquals("mi-ad-app-id", ADManager.getInstance().getADProvider().getConfig().optJSONObject("CONFIG").optString("APP_ID"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the splash intent, as a normal launch would be.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, next).setup();
        GameActivity game = controller.get();
        assertSame(game, GameActivity.getInstance());
        // The game's frame layout sits first in the content view; ad overlays are added to it.
        assertSame(game.getFrameLayout(), ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(game, AccountManager.getInstance().getAccountProvider().getActivity());
        // Running the rest of the lifecycle lets destroy clear both references.
        controller.pause().stop().destroy();
        assertNull(AccountManager.getInstance().getAccountProvider().getActivity());
        assertNull(GameActivity.getInstance());
    }
}
