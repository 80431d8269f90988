package com.lorrorix.ehealth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.lorrorix.ehealth.activity.SplashActivity;
import com.lorrorix.ehealth.activity.WelcomeActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    @Test
    public void firstStartShowsWelcome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppHost.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
