/*
 * Robolectric tests of the Bluetooth measuring screens against a simulated BleDevice and the test
 * server that AppHost starts. Each test switches a named device on, then has measuring() register
 * an account and open the screen from the home page tile. It feeds readings through the device and
 * checks the toast, the values shown, a reconnect after dropped() and the day history. The steps
 * run in that order because dropped() counts connections and history() reads the dialog left by
 * the last upload. The list and text helpers come from ReadingJobsTest.
 */
package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static com.lorrorix.ehealth.ReadingJobsTest.opened;
import static com.lorrorix.ehealth.ReadingJobsTest.page;
import static com.lorrorix.ehealth.ReadingJobsTest.rows;
import static com.lorrorix.ehealth.ReadingJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.FragmentActivity;
import com.blankj.utilcode.util.TimeUtils;
import com.lorrorix.ehealth.activity.BloodLipidsActivity;
import com.lorrorix.ehealth.activity.BloodPressureActivity;
import com.lorrorix.ehealth.activity.BloodSugarActivity;
import com.lorrorix.ehealth.activity.BodyFatActivity;
import com.lorrorix.ehealth.activity.MainActivity;
import com.lorrorix.ehealth.activity.Register2Activity;
import com.lorrorix.ehealth.activity.UricAcidActivity;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserGender;
import com.norveto.ppscale.vo.PPUserModel;
import device.BleDevice;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18 for each kind: a new user's measuring screen, opened from the home page, shows its operating steps,
 * finds the device by its name and connects; two readings in a row are shown and uploaded, each opening its
 * page in the web dialog, and reach the history of that kind; a device that drops the link is reported and
 * found again.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
    /**
     * Starts the server once for the whole class, before any test registers an account against it.
     */
    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    @Test
    public void bloodPressure() {
        // The device is switched on before the screen opens, so the screen's first scan can find
        // it by this name.
        BleDevice monitor = BleDevice.named("Bluetooth BP-A1").on();
        Activity s = measuring("13840000000", R.id.llBP, monitor);
        assertEquals("上传成功", toastAfter(() -> monitor.bloodPressure(120, 80, 72)));
        assertEquals("120 80 72", shown(s, R.id.tvVar1, R.id.tvVar2, R.id.tvVar3));
        assertEquals("上传成功", toastAfter(() -> monitor.bloodPressure(135, 88, 76)));
        assertEquals("135 88 76", shown(s, R.id.tvVar1, R.id.tvVar2, R.id.tvVar3));
        // dropped() expects the second connection, so it must follow exactly one connection made
        // by measuring().
        dropped(s, monitor, "已连接:Bluetooth BP-A1");
        // The first history column joins the first two values, so readings 120, 80 and 135, 88 are
        // listed as "120/80" and "135/88".
        history(s, R.id.tvBGVariable1, "120/80", "135/88");
    }

    @Test
    public void bloodSugar() {
        BleDevice meter = BleDevice.named("BeneCheck GL-A2").on();
        Activity s = measuring("13840000001", R.id.llBG, meter);
        assertEquals("上传成功", toastAfter(() -> meter.glucose(5.6)));
        assertEquals("5.6", shown(s, R.id.tvVar1));
        // The period picked here applies to the second reading only; the loop below expects 7.2
        // with the label of this choice and 5.6 with the default one.
        click(s, R.id.rbTimeType4);
        assertEquals("上传成功", toastAfter(() -> meter.glucose(7.2)));
        assertEquals("7.2", shown(s, R.id.tvVar1));
        dropped(s, meter, "已连接:BeneCheck GL-A2");
        // Each reading is listed under the period picked when it was taken
        for (View row : history(s, R.id.tvBGVariable, "5.6", "7.2")) {
            assertEquals(text(row, R.id.tvBGVariable).equals("7.2") ? "mmol/L(睡前)" : "mmol/L(空腹)", text(row, R.id.tvUnit));
        }
    }

    @Test
    public void bloodLipids() {
        BleDevice analyser = BleDevice.named("CardioChek PA").on();
        Activity s = measuring("13840000002", R.id.llF, analyser);
        assertEquals("上传成功", toastAfter(() -> analyser.lipidPanel("5.2", "1.3", "1.7", "3.1", "4.0")));
        // The screen shows the first, third, second and fourth values of the panel in that order,
        // and not the fifth: ("5.2", "1.3", "1.7", "3.1", "4.0") shows "5.2 1.7 1.3 3.1".
        assertEquals("5.2 1.7 1.3 3.1", shown(s, R.id.tvVar1, R.id.tvVar2, R.id.tvVar3, R.id.tvVar4));
        assertEquals("上传成功", toastAfter(() -> analyser.lipidPanel("4.6", "1.1", "2.2", "2.5", "4.2")));
        assertEquals("4.6 2.2 1.1 2.5", shown(s, R.id.tvVar1, R.id.tvVar2, R.id.tvVar3, R.id.tvVar4));
        dropped(s, analyser, "已连接:CardioChek PA");
        // history() compares sorted strings, so the values are given in sorted order rather than
        // the order they were taken.
        history(s, R.id.tvBGVariable, "4.6", "5.2");
    }

    @Test
    public void uricAcid() {
        BleDevice meter = BleDevice.named("BeneCheck-A4").on();
        Activity s = measuring("13840000003", R.id.llUA, meter);
        assertEquals("上传成功", toastAfter(() -> meter.uricAcid(0.357)));
        // The reading is shown as a whole number of thousandths: 0.41 shows 410, while 0.357 shows
        // 356, not 357.
        assertEquals("356", shown(s, R.id.tvVar1));
        assertEquals("上传成功", toastAfter(() -> meter.uricAcid(0.41)));
        assertEquals("410", shown(s, R.id.tvVar1));
        dropped(s, meter, "已连接:BeneCheck-A4");
        history(s, R.id.tvBGVariable, "356", "410");
    }

    @Test
    public void bodyFat() {
        BleDevice scale = BleDevice.named("Health Scale").on();
        // Body fat depends on the profile, so the account is made through the register screens and
        // its profile filled first; measuring() then gets null and does not register again.
        Register2Activity profile = open(register("13840000004", "secret"), Register2Activity.class);
        AccountJobsTest.profile(profile, "13940000004");
        Activity s = measuring(null, R.id.llBF, scale);
        assertEquals("上传成功", toastAfter(() -> scale.weigh(65, 500)));
        // The expected fat is computed by fat() with the same weight and impedance as the reading,
        // formatted to two decimals like the weight.
        assertEquals("65.00 " + fat(s, 65, 500), shown(s, R.id.tvVar1, R.id.tvVar2));
        assertEquals("上传成功", toastAfter(() -> scale.weigh(64.5, 520)));
        assertEquals("64.50 " + fat(s, 64.5, 520), shown(s, R.id.tvVar1, R.id.tvVar2));
        history(s, R.id.tvBGVariable, "64.50", "65.00");

        // The "LS" scale's body fat comes from the screen's own formula
        scale.drop();
        scale.off();
        BleDevice old = BleDevice.named("LS202").on();
        MainActivity main = open(MainActivity.class);
        click(main, R.id.llBF);
        Activity ls = opened(main);
        // The steps dialog is not checked again; the test only waits for the old scale's
        // notifications before weighing.
        waitUntil(old::notifying);
        assertEquals("上传成功", toastAfter(() -> old.weigh(74.2, 530)));
        assertEquals("74.20 " + lsFat(ls, 74.2f, 530), shown(ls, R.id.tvVar1, R.id.tvVar2));
    }

    /** The single-value meters: lipids' "GL" and "TC" meters (total cholesterol) and blood sugar's "TC" meter. */
    @Test
    public void lipidsGlMeter() {
        singleValue("13840000006", R.id.llF, "BeneCheck GL-A6", "上传成功", "5.2", m -> m.cholesterol(5.2));
    }

    @Test
    public void lipidsTcMeter() {
        // Readings from this meter are answered with a different toast than those of the other two
        // meters.
        singleValue("13840000007", R.id.llF, "BeneCheck TC-A7", "保存成功", "4.8", m -> m.cholesterol(4.8));
    }

    @Test
    public void sugarTcMeter() {
        singleValue("13840000008", R.id.llBG, "BeneCheck TC-A8", "上传成功", "6.1", m -> m.glucose(6.1));
    }

    /**
     * Checks one reading and its shown value only, with no reconnect and no history.
     */
    static void singleValue(String phone, int tile, String name, String toast, String value, Consumer<BleDevice> reading) {
        BleDevice meter = BleDevice.named(name).on();
        Activity s = measuring(phone, tile, meter);
        assertEquals(toast, toastAfter(() -> reading.accept(meter)));
        assertEquals(value, shown(s, R.id.tvVar1));
    }

    /** Leaving a measuring screen stops its scan, and the rescan still pending after a dropped link. */
    @Test
    public void leavingScreenStopsScanning() throws InterruptedException {
        register("13840000005", "secret");
        BleDevice meter = BleDevice.named("BeneCheck-A5").on();
        // The device exists but does not advertise, so each screen keeps an active scan that the
        // loop below can see.
        meter.off();
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
        for (Class<? extends Activity> screen : Arrays.asList(BloodPressureActivity.class, BloodSugarActivity.class,
                BloodLipidsActivity.class, BodyFatActivity.class, UricAcidActivity.class)) {
            // setup() creates, starts and resumes the screen, which starts its scan.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
            waitUntil(() -> !scanner.getActiveScans().isEmpty());
            // Pausing, stopping and destroying must leave no active scan; the screen's simple name
            // labels any failure.
            c.pause().stop().destroy();
            assertTrue(screen.getSimpleName(), scanner.getActiveScans().isEmpty());
        }
        meter.on();
        ActivityController<UricAcidActivity> c = Robolectric.buildActivity(UricAcidActivity.class).setup();
        waitUntil(meter::notifying);
        meter.drop();
        // This text appears once the link is lost, and the retry is then pending while the screen
        // is destroyed below.
        waitUntil(() -> shown(c.get(), R.id.tvState).equals("连接失败"));
        c.pause().stop().destroy();
        // The main looper's clock is moved past the three-second retry, and the thread also sleeps
        // three seconds. A connection count still at 1 shows that no rescan reconnected the
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(3000);
        assertEquals(1, meter.connections());
    }

    /** The measuring screen from the home page's tile: its steps dialog, then drawn and connected to the device. */
    static Activity measuring(String phone, int tile, BleDevice device) {
        // A null phone skips registration, for a caller that is already signed in.
        if (phone != null) register(phone, "secret");
        MainActivity main = open(MainActivity.class);
        click(main, tile);
        FragmentActivity s = (FragmentActivity) opened(main);
        click(s, R.id.llStep);
        // The steps fragment is looked up by a tag built from the screen's simple class name, so
        // each screen needs its own tag.
        assertTrue(s.getSupportFragmentManager().findFragmentByTag("OperatingStepsFragment" + s.getClass().getSimpleName())
                .isAdded());
        // Lets main-looper work delayed by up to 500 ms run before waiting on the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Both the device's notifications and the screen's ready state are needed; either alone
        // can hold before the screen can take a reading.
        waitUntil(() -> device.notifying() && shown(s, R.id.tvState).equals("等待检测"));
        return s;
    }

    /** The link dropped: the screen says so, scans again after its delay and is connected anew. */
    static void dropped(Activity s, BleDevice device, String connected) {
        device.drop();
        // shown() joins the two views with one space, so this is the state text followed by the
        // connection text.
        waitUntil(() -> shown(s, R.id.tvState, R.id.tvConnectionStatus).equals("连接失败 连接失败,3秒后重试"));
        // Moves the main looper's clock over the three-second retry delay so that delayed work
        // posted there runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two connections mean the first one plus exactly one reconnect, so dropped() works once
        // per device in a test.
        waitUntil(() -> device.connections() == 2 && device.notifying()
                && shown(s, R.id.tvState, R.id.tvConnectionStatus).equals("等待检测 " + connected));
    }

    /** The history's day tab lists the uploaded readings (its rows), and the last one's page was opened. */
    static List<View> history(Activity s, int valueId, String... values) {
        // The latest dialog is the page opened by the last upload; its WebView must have loaded
        // the data page URL.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/action/api/dataPage.jsp?key="));
        click(s, R.id.flHistoricalData);
        List<String> listed = new ArrayList<>();
        // rows() waits until the day tab holds exactly as many rows as values given.
        List<View> rows = rows(page(opened(s), 0), values.length);
        for (View row : rows) listed.add(text(row, valueId));
        // Natural string order, so "64.50" sorts before "65.00" and "4.6" before "5.2".
        listed.sort(null);
        assertEquals(Arrays.asList(values), listed);
        // Rows are returned so a caller can check other fields, such as the unit label in
        // bloodSugar().
        return rows;
    }

    /** The "Health Scale" body fat: the body-scale SDK's estimate for the user's profile. */
    static String fat(Activity s, double kg, int impedance) {
        // Sex 1 in the config maps to male and any other value to female; age comes from the
        // screen's own getAge() for the fixed birth date, with a height of 170.
        PPUserModel user = new PPUserModel.Builder().setSex(config().getSex() == 1 ? PPUserGender.PPUserGenderMale
                : PPUserGender.PPUserGenderFemale).setHeight(170).setAge(((BodyFatActivity) s).getAge(
                TimeUtils.string2Date("1980-03-15", new SimpleDateFormat("yyyy-MM-dd")))).build();
        // The device model gets an empty first argument and the scale's name; "%1.2f" gives two
        // decimals to match the screen's text.
        return String.format("%1.2f", new PPBodyFatModel(kg, impedance, user, new PPDeviceModel("", "Health Scale"),
                PPUnitType.Unit_KG).getPpBodyfatPercentage());
    }

    /** The "LS" scale's body fat: the formula for the user's 1.70 m and age, every division a real one. */
    static String lsFat(Activity s, float kg, int impedance) {
        // Height in metres, where fat() uses centimetres.
        float height = 1.7f;
        int age = ((BodyFatActivity) s).getAge(TimeUtils.string2Date("1980-03-15", new SimpleDateFormat("yyyy-MM-dd")));
        return String.format("%1.2f", 60.3 - (486583 * height * height / kg / impedance) + (9.146 * kg / height / height / impedance)
                - (251.193 * height / kg / age) + (1625303.0 / impedance / impedance) - (0.0139 * impedance) + (0.059875 * age));
    }

    static String shown(Activity s, int... ids) {
        StringBuilder b = new StringBuilder();
        // Each id is looked up in the whole window's decor view, and the texts are joined by
        // single spaces with none before the first.
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(text(s.getWindow().getDecorView(), id));
        return b.toString();
    }
}
