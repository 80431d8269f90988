package com.lorrorix.ehealth;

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
    private static HealthServer server;

    @BeforeClass
    public static void server() {
        server = AppHost.server();
    }

    @Test
    public void startKeepsHomeConfigAndOpensMainForLoggedInUser() {
        SPUtils.getInstance().remove("MAIN_CONFIG");
        config(c -> {
            c.setShowWelcome(true);
            c.setLogin(true);
        });
        assertEquals(MainActivity.class.getName(), next(open(SplashActivity.class)));
        assertEquals(1, SPUtils.getInstance().getInt("MAIN_CONFIG", -1));
    }

    @Test
    public void passwordLoginRefusesWrongPasswordAndOpensMain() {
        account("13800000002", "secret");
        LoginActivity login = open(LoginActivity.class);
        assertEquals("手机号或密码错误", login(login, "13800000002", "wrong"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("登录成功", login(login, "13800000002", "secret"));
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(config().isLogin());
    }

    @Test
    public void weChatNewUserBindsPhoneKnownUserOpensMain() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.ivWeixin);
        BindPhoneActivity bind = open(started(login), BindPhoneActivity.class);
        sms(bind, "13800000003", 3);
        click(bind, R.id.btn_privacy);
        assertEquals("绑定成功", toastAfter(() -> click(bind, R.id.btnNext)));
        assertEquals(Register2Activity.class.getName(), next(bind));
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
        assertEquals("请选择医保类型", toastAfter(() -> click(history, R.id.btnSubmit)));
        pick(history, R.id.llHealthCareType, 1);
        pick(history, R.id.llTypeOfDiabetes, 2);
        date(history, R.id.llTimeDiagnosisDiabetes, 2015, 5, 1);
        assertEquals("保存成功", toastAfter(() -> click(history, R.id.btnSubmit)));
        open(started(history), MainActivity.class);
        AppHost.waitUntil(() -> config().getHeight() == 170);
        assertEquals("1980-03-15", config().getBirth());
        assertTrue(config().isLogin());
    }

    @Test
    public void retrievedPasswordLogsInOldOneDoesNot() {
        account("13800000005", "old");
        RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
        sms(retrieve, "13800000005", 2);
        type(retrieve, R.id.etPassword, "new");
        assertEquals("密码已修改", toastAfter(() -> click(retrieve, R.id.btnNext)));
        assertTrue(retrieve.isFinishing());
        LoginActivity login = open(LoginActivity.class);
        assertEquals("手机号或密码错误", login(login, "13800000005", "old"));
        assertEquals("登录成功", login(login, "13800000005", "new"));
    }

    @Test
    public void cancelledAccountClosesScreensAndCannotLogInAgain() {
        Register2Activity profile = open(register("13800000006", "secret"), Register2Activity.class);
        profile(profile, "13900000006");
        MainActivity main = open(MainActivity.class);
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.tvRevoked);
        RevokedActivity revoked = open(started(settings), RevokedActivity.class);
        View cancel = revoked.findViewById(R.id.tv_revoked);
        AppHost.waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
        tap(cancel);
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), next(revoked));
        AppHost.waitUntil(() -> profile.isFinishing() && main.isFinishing() && settings.isFinishing()
                && revoked.isFinishing());
        assertFalse(config().isLogin());
        assertEquals("手机号或密码错误", login(open(LoginActivity.class), "13800000006", "secret"));
    }

    @Test
    public void expiredSessionSendsUserBackToLogin() {
        config(c -> {
            c.setShowWelcome(true);
            c.setLogin(true);
        });
        // The app still holds a session cookie that the server no longer knows
        HttpUrl url = HttpUrl.parse(System.getProperty("ehealth.server"));
        RetrofitHelper.INSTANCE.client(RuntimeEnvironment.getApplication()).cookieJar()
                .saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "JSESSIONID=expired; Path=/")));
        MainActivity main = open(MainActivity.class);
        HealthTestingReminderActivity reminders = open(HealthTestingReminderActivity.class);
        assertEquals(LoginActivity.class.getName(), next(reminders));
        AppHost.waitUntil(() -> main.isFinishing() && reminders.isFinishing());
        assertFalse(config().isLogin());
    }

    // --- a user's steps ---

    /** Register screen: phone, SMS code, password, privacy box; returns the screen it opens (Register2). */
    private static Intent register(String phone, String password) {
        RegisterActivity screen = open(RegisterActivity.class);
        sms(screen, phone, 1);
        type(screen, R.id.etPassword, password);
        click(screen, R.id.rbtn_privacy);
        assertEquals("注册成功", toastAfter(() -> click(screen, R.id.btnNext)));
        return started(screen);
    }

    /** An account registered on the register screen, then logged out. */
    private static void account(String phone, String password) {
        register(phone, password);
        config(c -> c.setLogin(false));
    }

    /** Register2: fills every field in its dialogs and goes on; returns the screen it opens (Register3). */
    private static Intent profile(Register2Activity screen, String familyMobile) {
        text(screen, R.id.llName, "张三");
        text(screen, R.id.llHeight, "170");
        date(screen, R.id.llBirthDate, 1980, 2, 15);
        text(screen, R.id.llWeight, "65");
        text(screen, R.id.llAddress, "北京市朝阳区");
        text(screen, R.id.llRelativesOfThePhone, familyMobile);
        assertEquals("保存成功", toastAfter(() -> click(screen, R.id.btnNext)));
        return started(screen);
    }

    /** Types the phone, asks for the SMS code of this type and types the code the server sent. */
    private static void sms(Activity screen, String phone, int type) {
        type(screen, R.id.etAccount, phone);
        assertEquals("验证码已发送", toastAfter(() -> click(screen, R.id.btnGetCode)));
        type(screen, R.id.etVerificationCode, server.code(phone, type));
        stopCountdown(screen);
    }

    /** Stops the screen's 60-second countdown to the next code: its timer would tick on into later tests. */
    private static void stopCountdown(Activity screen) {
        try {
            ((Timer) screen.getClass().getMethod("getMTimerGetCode").invoke(screen)).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String login(LoginActivity login, String phone, String password) {
        type(login, R.id.etUserName, phone);
        type(login, R.id.etPassword, password);
        return toastAfter(() -> click(login, R.id.btnLogin));
    }

    // --- the host's part ---

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String next(Activity activity) {
        return started(activity).getComponent().getClassName();
    }

    /** The next screen opened, waiting for it; Main's permission request is no screen and is passed over. */
    private static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        AppHost.waitUntil(() -> {
            while ((next[0] = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null) return true;
            }
            return false;
        });
        return next[0];
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** A click, and what it posts (a dialog's buttons answer through the main looper). */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the next toast the action brings. */
    private static String toastAfter(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        Toast toast = ShadowToast.getLatestToast();
        String text = ShadowToast.getTextOfLatestToast();
        return text != null ? text : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** A row that opens a text dialog: types the value and confirms. */
    private static void text(Activity screen, int row, String value) {
        click(screen, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A row that opens a date picker: picks the date (month from 0) and confirms. */
    private static void date(Activity screen, int row, int year, int month, int day) {
        click(screen, row);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A row that opens a list: taps the item at this position. */
    private static void pick(Activity screen, int row, int position) {
        click(screen, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    private static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static RConifg config() {
        return Realm.getDefaultInstance().where(RConifg.class).findFirst();
    }

    private static void config(Consumer<RConifg> change) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            RConifg config = realm.where(RConifg.class).findFirst();
            change.accept(config != null ? config : realm.createObject(RConifg.class));
        });
    }
}
