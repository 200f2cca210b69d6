package com.obravan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSmokeTest {
    @Test
    public void starts() throws Exception {
        assertNotNull(GameApplication.getInstance());
        System.out.println("process: " + android.app.Application.getProcessName() + " pkg " + GameApplication.getInstance().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("next: " + next);
        System.out.println("orientation: " + com.obravan.sdk.common.utils.BaseUtils.getGameOrientation());
    }
}
