package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.lorrorix.ehealth.activity.BloodLipidsActivity;
import com.lorrorix.ehealth.activity.BloodPressureActivity;
import com.lorrorix.ehealth.activity.BloodSugarActivity;
import com.lorrorix.ehealth.activity.BodyFatActivity;
import com.lorrorix.ehealth.activity.UricAcidActivity;
import com.lorrorix.ehealth.retrofit.RetrofitHelper;
import com.lorrorix.ehealth.retrofit.entity.ApiXueZhiDataByDay;
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService;
import com.lorrorix.ehealth.retrofit.service.UserService;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Call;

/**
 * Jobs 19 and 20 for each kind: a reading entered by hand from the measuring screen, seen in the history,
 * edited and deleted from it; the history's tabs and the range dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    @Test
    public void bloodPressure() {
        byHand("13820000000", BloodPressureActivity.class, "请完整地录入信息", s -> {
            type(s, R.id.et1, "120");
            type(s, R.id.et2, "80");
            type(s, R.id.et3, "70");
            click(s, R.id.rbBG1);
        }, R.id.tvBGVariable1, "120/80", "正常", R.id.lcHistory);
        history(BloodPressureActivity.class, R.id.lcHistory, time -> api().addXueYaData(120, 80, 70, time, 1, 1,
                "", 0, "", "", 0, "addXueYaData"));
    }

    @Test
    public void bloodSugar() {
        byHand("13820000001", BloodSugarActivity.class, "请输入你的血糖值", s -> {
            type(s, R.id.etBGVariable, "7.2");
            click(s, R.id.rbBG1);
        }, R.id.tvBGVariable, "7.2", "异常", R.id.lcHistory);
        history(BloodSugarActivity.class, R.id.lcHistory, time -> api().addXueTangData("5.0", time, 1, 2,
                "", 0, "", "", 0, "addXueTangData"));
    }

    @Test
    public void bloodLipids() {
        byHand("13820000002", BloodLipidsActivity.class, "请输入总胆固醇", s -> {
            type(s, R.id.et1, "4.5");
            type(s, R.id.et2, "1.2");
            type(s, R.id.et3, "1.3");
            type(s, R.id.et4, "2.6");
        }, R.id.tvBGVariable, "4.5", "正常", R.id.lcHistory);
        history(BloodLipidsActivity.class, R.id.lcHistory, time -> api().addXueZhiData("4.0", "1.0", "1.5", "2.5", 0,
                time, 2, "", 0, "", "", 0, "addXueZhiData"));
    }

    @Test
    public void bodyFat() {
        byHand("13820000003", BodyFatActivity.class, "请完整地录入信息", s -> {
            type(s, R.id.et1, "80");
            type(s, R.id.et2, "18");
        }, R.id.tvBGVariable, "80", "异常", R.id.lcHistory1);
        history(BodyFatActivity.class, R.id.lcHistory1, time -> api().addTiZhiData("60", "15", time, 2,
                "", 0, "", "", 0, "addTiZhiData"));
    }

    @Test
    public void uricAcid() {
        // The screen's own toast for an empty value
        byHand("13820000004", UricAcidActivity.class, "请输入你的血糖值", s -> type(s, R.id.etBGVariable, "350"),
                R.id.tvBGVariable, "350", "正常", R.id.lcHistory);
        history(UricAcidActivity.class, R.id.lcHistory, time -> api().addNiaoSuanData("300", time, 2,
                "", 0, "", "", 0, "addNiaoSuanData"));
    }

    /**
     * Job 19: from the measuring screen of a new account the manual screen refuses an empty value, saves a
     * reading taken today (date and time pickers) and shows its page; the history's day tab lists and draws
     * it with its status; a row opens it to edit (the member's name) and to delete it.
     */
    private static void byHand(String phone, Class<? extends Activity> measuring, String emptyToast,
                               Consumer<Activity> values, int valueId, String value, String state, int chartId) {
        register(phone, "secret");
        Activity measure = open(measuring);
        click(measure, R.id.flManually);
        Activity manual = opened(measure);
        assertEquals(emptyToast, toastAfter(() -> click(manual, R.id.btnSave)));
        values.accept(manual);
        pickTime(manual, 0, 8, 30);
        assertEquals("保存成功", toastAfter(() -> click(manual, R.id.btnSave)));
        closePage(manual);

        click(measure, R.id.flHistoricalData);
        Activity history = opened(measure);
        Fragment day = page(history, 0);
        View row = rows(day, 1).get(0);
        assertEquals(value, text(row, valueId));
        assertEquals(state, text(row, R.id.tvState));
        assertTrue(text(row, R.id.tvTime).endsWith(" 08:30:00"));
        assertEquals(1, points(day, chartId));

        tap(row);
        Activity edit = opened(history);
        type(edit, R.id.etName, "王芳");
        assertEquals("修改成功", toastAfter(() -> click(edit, R.id.btnSave)));
        closePage(edit);
        waitUntil(() -> !refreshing(day));
        tap(rows(day, 1).get(0));
        Activity delete = opened(history);
        assertEquals("王芳", text(delete.getWindow().getDecorView(), R.id.etName));
        assertEquals("删除成功", toastAfter(() -> click(delete, R.id.btnDel)));
        assertTrue(delete.isFinishing());
        rows(day, 0);
        assertEquals(0, points(day, chartId));
    }

    /**
     * Job 20: the day, week (7 days) and month (31 days) tabs list and draw the readings of their span; the
     * range dialog refuses an empty pick and more than 31 days, and a range picked replaces the third tab.
     */
    private static void history(Class<? extends Activity> measuring, int chartId, Function<String, Call<?>> add) {
        for (int daysAgo : new int[]{0, 6, 7, 30, 31}) {
            try {
                assertTrue(add.apply(day(daysAgo) + " 09:00:00").execute().isSuccessful());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        Activity measure = open(measuring);
        click(measure, R.id.flHistoricalData);
        Activity history = opened(measure);
        int[] counts = {1, 2, 4};
        for (int tab = 0; tab < 3; tab++) {
            Fragment page = page(history, tab);
            assertEquals(counts[tab], rows(page, counts[tab]).size());
            assertEquals(counts[tab], points(page, chartId));
        }
        // A tab pulled down, then the tab two away tapped at once: the answer comes to a page now gone
        for (int[] tabs : new int[][]{{2, 0}, {0, 2}}) {
            Fragment pulled = page(history, tabs[0]);
            ((SwipeRefreshLayout.OnRefreshListener) pulled).onRefresh();
            ((ViewPager) history.findViewById(R.id.vpHistorical)).setCurrentItem(tabs[1], false);
            assertNull(pulled.getView());
            settled();
        }

        click(history, R.id.ivSelectionTime);
        assertEquals("请选择时间范围", toastAfter(() -> ok(ShadowDialog.getLatestDialog())));
        click(history, R.id.ivSelectionTime);
        Dialog one = ShadowDialog.getLatestDialog();
        tapDay(one, 3);
        assertEquals("请选择时间范围", toastAfter(() -> ok(one)));
        click(history, R.id.ivSelectionTime);
        Dialog range = ShadowDialog.getLatestDialog();
        assertEquals("最多只能选择31天", toastAfter(() -> {
            tapDay(range, 40);
            tapDay(range, 0);
        }));
        tapDay(range, 40);
        tapDay(range, 31);
        ok(range);
        String title = day(40) + " 至 " + day(31);
        assertEquals(title, ((TabLayout) history.findViewById(R.id.tabs)).getTabAt(2).getText().toString());
        assertEquals(1, rows(page(history, 2), 1).size());
    }

    /**
     * The statuses the readings get from the account's warning values, first the common reference ranges:
     * 1 below, 2 within (bounds included), 3 above; blood pressure and body fat as one status of their values
     * (above wins); sugar by the period; each lipid value alone (0 for one not measured); uric acid and body
     * fat by the profile's sex and height.
     */
    @Test
    public void statusesFollowTheWarningValues() throws IOException {
        register("13820000005", "secret");
        String t = day(0) + " 10:0";
        api().addXueYaData(139, 89, 100, t + "0:00", 2, 1, "", 0, "", "", 0, "addXueYaData").execute();
        api().addXueYaData(140, 80, 70, t + "1:00", 2, 1, "", 0, "", "", 0, "addXueYaData").execute();
        api().addXueYaData(120, 59, 70, t + "2:00", 2, 1, "", 0, "", "", 0, "addXueYaData").execute();
        api().addXueYaData(85, 95, 70, t + "3:00", 2, 1, "", 0, "", "", 0, "addXueYaData").execute();
        List<Integer> found = new ArrayList<>();
        api().getXueYaDataByDay(day(0), "getXueYaDataByDay").execute().body().getDataArray().forEach(r -> found.add(r.getDataStatus()));
        assertEquals(Arrays.asList(2, 3, 1, 3), found);

        String[][] sugar = {{"6.1", "1"}, {"6.2", "1"}, {"6.2", "3"}, {"3.8", "4"}};
        for (int i = 0; i < sugar.length; i++) {
            api().addXueTangData(sugar[i][0], t + i + ":00", Integer.parseInt(sugar[i][1]), 2, "", 0, "", "", 0, "addXueTangData").execute();
        }
        found.clear();
        api().getXueTangDataByDay(day(0), "getXueTangDataByDay").execute().body().getDataArray().forEach(r -> found.add(r.getDataStatus()));
        assertEquals(Arrays.asList(2, 3, 2, 1), found);

        api().addXueZhiData("5.3", "", "1.0", "0", 1, t + "0:00", 1, "", 0, "", "", 0, "addXueZhiData").execute();
        ApiXueZhiDataByDay.DataArrayBean lipids = api().getXueZhiDataByDay(day(0), "getXueZhiDataByDay").execute().body().getDataArray().get(0);
        assertEquals(Arrays.asList(3, 0, 1, 0), Arrays.asList(lipids.getTcStatus(), lipids.getTgStatus(), lipids.getHdlCStatus(), lipids.getLdlCStatus()));

        // A woman of 160 cm: weight 47-61 kg (BMI 18.5-24), body fat 20-30 %, uric acid 155-357 µmol/L
        RetrofitHelper.INSTANCE.service(UserService.class).updateInfo(2, 160, "", "", "", "", "", "updateInfo").execute();
        String[][] fat = {{"61", "25"}, {"62", "25"}, {"55", "19"}};
        for (int i = 0; i < fat.length; i++) {
            api().addTiZhiData(fat[i][0], fat[i][1], t + i + ":00", 2, "", 0, "", "", 0, "addTiZhiData").execute();
        }
        found.clear();
        api().getTiZhiDataByDay(day(0), "getTiZhiDataByDay").execute().body().getDataArray().forEach(r -> found.add(r.getTizhongStatus()));
        assertEquals(Arrays.asList(2, 3, 1), found);
        String[] acid = {"357", "360", "150"};
        for (int i = 0; i < acid.length; i++) {
            api().addNiaoSuanData(acid[i], t + i + ":00", 2, "", 0, "", "", 0, "addNiaoSuanData").execute();
        }
        found.clear();
        api().getNiaoSuanDataByDay(day(0), "getNiaoSuanDataByDay").execute().body().getDataArray().forEach(r -> found.add(r.getDataStatus()));
        assertEquals(Arrays.asList(2, 3, 1), found);
    }

    static ApCheckApiService api() {
        return RetrofitHelper.INSTANCE.service(ApCheckApiService.class);
    }

    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The screen this one opened, started. */
    static Activity opened(Activity from) {
        Intent intent = started(from);
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The measuring-time row: the date so many days ago, then the hour and minute. */
    static void pickTime(Activity screen, int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        click(screen, R.id.llMeasuringTime);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The reading's page in the web dialog, closed: the screen closes with it. */
    static void closePage(Activity screen) {
        Dialog page = ShadowDialog.getLatestDialog();
        tap(page.findViewById(R.id.IvCancellation));
        assertTrue(screen.isFinishing());
    }

    /** The history's tab at this position, shown and loaded. */
    static Fragment page(Activity history, int position) {
        ViewPager pager = history.findViewById(R.id.vpHistorical);
        pager.setCurrentItem(position, false);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        waitUntil(() -> page.getView() != null && !refreshing(page));
        return page;
    }

    static boolean refreshing(Fragment page) {
        return ((SwipeRefreshLayout) page.requireView().findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** The rows of the page's list once it holds so many, laid out. */
    static List<View> rows(Fragment page, int count) {
        RecyclerView list = page.requireView().findViewById(R.id.rvList);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        assertEquals(count, rows.size());
        return rows;
    }

    /** The points of the chart's first line (none on an empty chart). */
    static int points(Fragment page, int chartId) {
        LineChart chart = page.requireView().findViewById(chartId);
        return chart.getData() == null ? 0 : chart.getData().getDataSets().get(0).getEntries().size();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void ok(Dialog dialog) {
        tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A tap on the day so many days ago in the range dialog's calendar (what its day view's click does). */
    static void tapDay(Dialog dialog, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        try {
            Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
            click.setAccessible(true);
            click.invoke(dialog.findViewById(R.id.calendarView), CalendarDay.from(c), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
