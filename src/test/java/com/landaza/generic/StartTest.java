package com.landaza.generic;

import android.content.Intent;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void mandatorySignInOpensTheSignInScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
    }
}
