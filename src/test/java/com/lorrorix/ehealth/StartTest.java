/*
 * Checks the launcher's routing across two starts in one test. The first start goes to the welcome
 * pages, and leaving them stores a flag in Realm. The second start goes straight to login.
 */
package com.lorrorix.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import com.lorrorix.ehealth.activity.LoginActivity;
import com.lorrorix.ehealth.activity.SplashActivity;
import com.lorrorix.ehealth.activity.WelcomeActivity;
import com.lorrorix.ehealth.realm.RConifg;
import io.realm.Realm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, start: the launcher routes to the welcome pages once, then to login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static String start() {
        // Builds a fresh splash screen each time and returns the class of the activity it starts
        // next.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppHost.nextStarted(splash).getComponent().getClassName();
    }

    @Test
    public void welcomeOnceThenLogin() {
        assertEquals(WelcomeActivity.class.getName(), start());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.vp);
        assertEquals(3, pager.getAdapter().getCount());
        // The go button is pressed from the last of the three pages.
        pager.setCurrentItem(2);
        welcome.findViewById(R.id.btn_go).performClick();
        Intent next = AppHost.nextStarted(welcome);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The first stored config must have its flag set, and the next start is expected to go to
        // login.
        assertTrue(Realm.getDefaultInstance().where(RConifg.class).findFirst().isShowWelcome());

        assertEquals(LoginActivity.class.getName(), start());
    }
}
