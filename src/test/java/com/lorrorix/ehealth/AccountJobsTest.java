/*
 * Drives the app's start and account screens under Robolectric against the local HealthServer, and
 * checks the screens they open, the toasts they show and the RConifg row they leave in Realm. Each
 * test acts as a user through the static AppHost steps: open builds an activity, type and click
 * fill and press its views, toastAfter returns the toast an action brings, and next or started
 * wait for the Intent of the following screen. Accounts are made by registering through the
 * screens, and each test uses its own phone number so that no two tests register the same account.
 */
package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.blankj.utilcode.util.SPUtils;
import com.lorrorix.ehealth.activity.BindPhoneActivity;
import com.lorrorix.ehealth.activity.HealthTestingReminderActivity;
import com.lorrorix.ehealth.activity.LoginActivity;
import com.lorrorix.ehealth.activity.MainActivity;
import com.lorrorix.ehealth.activity.Register2Activity;
import com.lorrorix.ehealth.activity.Register3Activity;
import com.lorrorix.ehealth.activity.RegisterActivity;
import com.lorrorix.ehealth.activity.RetrievePasswordActivity;
import com.lorrorix.ehealth.activity.RevokedActivity;
import com.lorrorix.ehealth.activity.SettingsActivity;
import com.lorrorix.ehealth.activity.SplashActivity;
import com.lorrorix.ehealth.realm.RConifg;
import com.lorrorix.ehealth.retrofit.RetrofitHelper;
import io.realm.Realm;
import java.util.Collections;
import java.util.Timer;
import java.util.function.Consumer;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.HealthServer;

/** Jobs 1-6 (start and account), each through the app's screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Kept for its request log, which the retrieve-password test scans.
     */
    private static HealthServer server;

    @BeforeClass
    public static void server() {
        // AppHost.server starts the server only while none is held and sets the ehealth.server
        // property to its port, so a later call returns the running instance.
        server = AppHost.server();
    }

    @Test
    public void startKeepsHomeConfigAndOpensMainForLoggedInUser() {
        // Removing the key first means the getInt check can only pass if the splash screen itself
        // wrote 1; getInt's default of -1 stands for an absent key.
        SPUtils.getInstance().remove("MAIN_CONFIG");
        // config creates the RConifg row inside a transaction if none exists yet; both flags true
        // give the splash screen a user who is already signed in.
        config(c -> {
            c.setShowWelcome(true);
            c.setLogin(true);
        });
        // next waits for the first started Intent that names a component, so a component-less
        // Intent such as Main's permission request is passed over.
        assertEquals(MainActivity.class.getName(), next(open(SplashActivity.class)));
        assertEquals(1, SPUtils.getInstance().getInt("MAIN_CONFIG", -1));
    }

    @Test
    public void passwordLoginRefusesWrongPasswordAndOpensMain() {
        account("13800000002", "secret");
        LoginActivity login = open(LoginActivity.class);
        assertEquals("手机号或密码错误", login(login, "13800000002", "wrong"));
        // getNextStartedActivity does not wait and returns null at once, so this only holds if the
        // failed login started no screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("登录成功", login(login, "13800000002", "secret"));
        assertEquals(MainActivity.class.getName(), next(login));
        // A successful login also sets the login flag in the Realm config.
        assertTrue(config().isLogin());
    }

    @Test
    public void weChatNewUserBindsPhoneKnownUserOpensMain() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.ivWeixin);
        // open asserts that the started Intent names BindPhoneActivity before building it with
        // that Intent.
        BindPhoneActivity bind = open(started(login), BindPhoneActivity.class);
        // The code type selects which SMS code the server hands back: 3 here for binding, 1 for
        // registering and 2 for retrieving a password.
        sms(bind, "13800000003", 3);
        click(bind, R.id.btn_privacy);
        assertEquals("绑定成功", toastAfter(() -> click(bind, R.id.btnNext)));
        assertEquals(Register2Activity.class.getName(), next(bind));
        // The ivWeixin login now goes straight to Main, while ivQQ, which was never bound, still
        // leads to the bind screen.
        LoginActivity again = open(LoginActivity.class);
        click(again, R.id.ivWeixin);
        assertEquals(MainActivity.class.getName(), next(again));
        LoginActivity qq = open(LoginActivity.class);
        click(qq, R.id.ivQQ);
        assertEquals(BindPhoneActivity.class.getName(), next(qq));
    }

    @Test
    public void registerWithProfileAndHistoryOpensMain() {
        Register2Activity profile = open(register("13800000004", "secret"), Register2Activity.class);
        Register3Activity history = open(profile(profile, "13900000004"), Register3Activity.class);
        // Submitting before any pick must be refused at the insurance-type check.
        assertEquals("请选择医保类型", toastAfter(() -> click(history, R.id.btnSubmit)));
        pick(history, R.id.llHealthCareType, 1);
        pick(history, R.id.llTypeOfDiabetes, 2);
        // Months count from 0, so 5 is June.
        date(history, R.id.llTimeDiagnosisDiabetes, 2015, 5, 1);
        assertEquals("保存成功", toastAfter(() -> click(history, R.id.btnSubmit)));
        open(started(history), MainActivity.class);
        // The profile reaches the Realm config asynchronously after Main opens, so the test waits
        // for the height of 170 typed on Register2 before reading the birth date.
        AppHost.waitUntil(() -> config().getHeight() == 170);
        // Register2 picked month 2, counted from 0, so the stored birth date reads March:
        // 1980-03-15.
        assertEquals("1980-03-15", config().getBirth());
        assertTrue(config().isLogin());
    }

    @Test
    public void retrievedPasswordLogsInOldOneDoesNot() {
        // account registers the number and then clears the login flag, so the account exists but
        // nobody is signed in.
        account("13800000005", "old");
        RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
        sms(retrieve, "13800000005", 2);
        type(retrieve, R.id.etPassword, "new");
        assertEquals("密码已修改", toastAfter(() -> click(retrieve, R.id.btnNext)));
        // The retrieve screen finishes itself once the new password is saved.
        assertTrue(retrieve.isFinishing());
        LoginActivity login = open(LoginActivity.class);
        assertEquals("手机号或密码错误", login(login, "13800000005", "old"));
        assertEquals("登录成功", login(login, "13800000005", "new"));
        // sign-in, registration and the new password go in the request's body, not in its URL
        assertTrue(server.requests.stream().noneMatch(line -> line.contains("password=")));
    }

    @Test
    public void cancelledAccountClosesScreensAndCannotLogInAgain() {
        // register followed by profile makes a complete account that is signed in.
        Register2Activity profile = open(register("13800000006", "secret"), Register2Activity.class);
        profile(profile, "13900000006");
        // Main and Settings are opened as well, so the test can check later that cancelling closes
        // every open screen.
        MainActivity main = open(MainActivity.class);
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.tvRevoked);
        RevokedActivity revoked = open(started(settings), RevokedActivity.class);
        View cancel = revoked.findViewById(R.id.tv_revoked);
        // The cancel view only becomes visible after the screen has loaded, so the test waits for
        // it before tapping.
        AppHost.waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
        tap(cancel);
        // This dialog is the platform AlertDialog, not the appcompat one that the text and pick
        // helpers cast to; its positive button confirms the cancellation.
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), next(revoked));
        AppHost.waitUntil(() -> profile.isFinishing() && main.isFinishing() && settings.isFinishing()
                && revoked.isFinishing());
        assertFalse(config().isLogin());
        // The server must refuse the old credentials once the account is cancelled.
        assertEquals("手机号或密码错误", login(open(LoginActivity.class), "13800000006", "secret"));
    }

    @Test
    public void expiredSessionSendsUserBackToLogin() {
        // The app starts as a signed-in user.
        config(c -> {
            c.setShowWelcome(true);
            c.setLogin(true);
        });
        // The app still holds a session cookie that the server no longer knows
        HttpUrl url = HttpUrl.parse(System.getProperty("ehealth.server"));
        // The cookie is saved through the app's own OkHttp cookie jar, so the next call sends
        // JSESSIONID=expired.
        RetrofitHelper.INSTANCE.client(RuntimeEnvironment.getApplication()).cookieJar()
                .saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "JSESSIONID=expired; Path=/")));
        MainActivity main = open(MainActivity.class);
        // Opening the reminders screen makes a call that meets the stale session, and the app must
        // then open Login and finish both screens.
        HealthTestingReminderActivity reminders = open(HealthTestingReminderActivity.class);
        assertEquals(LoginActivity.class.getName(), next(reminders));
        AppHost.waitUntil(() -> main.isFinishing() && reminders.isFinishing());
        assertFalse(config().isLogin());
    }

    // --- a user's steps ---

    /** Register2: fills every field in its dialogs and goes on; returns the screen it opens (Register3). */
    static Intent profile(Register2Activity screen, String familyMobile) {
        // text taps the row, types into the first EditText of the dialog it opens and confirms.
        text(screen, R.id.llName, "张三");
        text(screen, R.id.llHeight, "170");
        // Month 2 counted from 0 is March, which gives the 1980-03-15 that the register test
        // checks.
        date(screen, R.id.llBirthDate, 1980, 2, 15);
        text(screen, R.id.llWeight, "65");
        text(screen, R.id.llAddress, "北京市朝阳区");
        // Each caller passes its own family number.
        text(screen, R.id.llRelativesOfThePhone, familyMobile);
        assertEquals("保存成功", toastAfter(() -> click(screen, R.id.btnNext)));
        // This is the Intent Register2 started after saving, which callers pass to open with
        // Register3Activity.
        return started(screen);
    }

    private static String login(LoginActivity login, String phone, String password) {
        type(login, R.id.etUserName, phone);
        type(login, R.id.etPassword, password);
        // Both fields are filled and the toast text is returned whether the login succeeds or
        // fails, so callers compare it against either outcome.
        return toastAfter(() -> click(login, R.id.btnLogin));
    }

}
