package com.lorrorix.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrorix.ehealth.activity.RegisterActivity;
import com.lorrorix.ehealth.realm.RConifg;
import io.realm.Realm;
import java.util.Timer;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import server.HealthServer;

/** The host's and the user's part in the job tests: the server stand-in, waiting for the app's answers, a user's steps. */
public final class AppHost {
    private static HealthServer server;

    private AppHost() {
    }

    /** Starts the server stand-in once and points the app at it (TestApp does, before the app starts). */
    public static HealthServer server() {
        if (server == null) {
            try {
                server = HealthServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ehealth.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the app has no call in flight and their answers have run. */
    public static void settled() {
        okhttp3.Dispatcher calls = com.lorrorix.ehealth.retrofit.RetrofitHelper.INSTANCE.client(RuntimeEnvironment.getApplication()).dispatcher();
        waitUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The next screen the activity opens, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Register screen: phone, SMS code, password, privacy box; returns the screen it opens (Register2). */
    public static Intent register(String phone, String password) {
        RegisterActivity screen = open(RegisterActivity.class);
        sms(screen, phone, 1);
        type(screen, R.id.etPassword, password);
        click(screen, R.id.rbtn_privacy);
        assertEquals("注册成功", toastAfter(() -> click(screen, R.id.btnNext)));
        return started(screen);
    }

    /** An account registered on the register screen, then logged out. */
    public static void account(String phone, String password) {
        register(phone, password);
        config(c -> c.setLogin(false));
    }

    /** Types the phone, asks for the SMS code of this type and types the code the server sent. */
    public static void sms(Activity screen, String phone, int type) {
        type(screen, R.id.etAccount, phone);
        assertEquals("验证码已发送", toastAfter(() -> click(screen, R.id.btnGetCode)));
        type(screen, R.id.etVerificationCode, server().code(phone, type));
        stopCountdown(screen);
    }

    /** Stops the screen's 60-second countdown to the next code: its timer would tick on into later tests. */
    public static void stopCountdown(Activity screen) {
        try {
            ((Timer) screen.getClass().getMethod("getMTimerGetCode").invoke(screen)).cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    public static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static String next(Activity activity) {
        return started(activity).getComponent().getClassName();
    }

    /** The next screen opened, waiting for it; Main's permission request is no screen and is passed over. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        AppHost.waitUntil(() -> {
            while ((next[0] = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null) return true;
            }
            return false;
        });
        return next[0];
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** A click, and what it posts (a dialog's buttons answer through the main looper). */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the next toast the action brings. */
    public static String toastAfter(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        AppHost.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        Toast toast = ShadowToast.getLatestToast();
        String text = ShadowToast.getTextOfLatestToast();
        return text != null ? text : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits for a toast with this text among those shown since the test began; screens left open by earlier
     * tests may toast in between, so the latest toast may be another one.
     */
    public static void waitForToast(String text) {
        AppHost.waitUntil(() -> {
            if (ShadowToast.showedToast(text)) return true;
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                TextView message = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                if (message != null && message.getText().toString().equals(text)) return true;
            }
            return false;
        });
    }

    /** A row that opens a text dialog: types the value and confirms. */
    public static void text(Activity screen, int row, String value) {
        click(screen, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A row that opens a date picker: picks the date (month from 0) and confirms. */
    public static void date(Activity screen, int row, int year, int month, int day) {
        click(screen, row);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A row that opens a list: taps the item at this position. */
    public static void pick(Activity screen, int row, int position) {
        click(screen, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    /** The row shown at this position of a list, after laying the list out as a screen would. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static RConifg config() {
        return Realm.getDefaultInstance().where(RConifg.class).findFirst();
    }

    public static void config(Consumer<RConifg> change) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            RConifg config = realm.where(RConifg.class).findFirst();
            change.accept(config != null ? config : realm.createObject(RConifg.class));
        });
    }
}
