/*
 * Drives the app's reminder, message and health-report screens as a user would and checks what
 * each screen shows once the server has answered. Each test registers its own phone number, so
 * tests do not share account data. The helpers at the end enter a blood pressure by hand, confirm
 * an open time picker, pick a range in the report's calendar dialog, and read texts and icons. The
 * time and range helpers act on the newest dialog, so each must come right after the click that
 * opens that dialog. The test waits wherever a screen changes only after a server answer.
 */
package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrorix.ehealth.activity.BloodPressureHistoricalDataActivity;
import com.lorrorix.ehealth.activity.BloodPressureManualActivity;
import com.lorrorix.ehealth.activity.BodyFatReferenceActivity;
import com.lorrorix.ehealth.activity.HealthReportActivity;
import com.lorrorix.ehealth.activity.HealthTestingReminderActivity;
import com.lorrorix.ehealth.activity.HealthTestingReminderAddActivity;
import com.lorrorix.ehealth.activity.LoginActivity;
import com.lorrorix.ehealth.activity.MainActivity;
import com.lorrorix.ehealth.activity.MessageActivity;
import com.lorrorix.ehealth.activity.Register2Activity;
import com.lorrorix.ehealth.fragment.PhysicalTestFragment;
import com.lorrorix.ehealth.retrofit.RetrofitHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11, 13 and 21 (messages, health report, testing reminders) through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    @Test
    public void remindersAreAddedEditedSwitchedAndDeleted() {
        register("13830000001", "secret");
        HealthTestingReminderActivity list = open(HealthTestingReminderActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvList);
        click(list, R.id.tvAddReminder);
        HealthTestingReminderAddActivity add = open(started(list), HealthTestingReminderAddActivity.class);
        // Saving before any field is filled in is refused with a toast.
        assertEquals("请完整填写", toastAfter(() -> click(add, R.id.btnSave)));
        // Clicking the time field leaves a time picker open; time() then sets it to 07:05 and
        // confirms it.
        click(add, R.id.tvTime);
        time(7, 5);
        // Two kind boxes and two day boxes are checked; the row later lists the kinds and then the
        // days, each group joined by commas.
        for (int box : new int[] {R.id.cb1, R.id.cb4, R.id.cb01, R.id.cb07}) click(add, box);
        // A phone the server refuses keeps the screen open
        type(add, R.id.etPhone, "1383000000");
        // The number has ten digits, one fewer than the registered one, so the save is refused and
        // the screen is not finishing.
        assertEquals("请输入正确的手机号", toastAfter(() -> click(add, R.id.btnSave)));
        assertFalse(add.isFinishing());
        type(add, R.id.etPhone, "13830000001");
        click(add, R.id.btnSave);
        // Saving is asynchronous, so the test waits both for the add screen to finish and for the
        // list to hold the new row.
        waitUntil(() -> add.isFinishing() && rows.getAdapter().getItemCount() == 1);
        assertEquals("07:05", shown(row(rows, 0), R.id.tvTime));
        assertEquals("血糖,血压 周一,周日", shown(row(rows, 0), R.id.tvContent));

        // Tapping a row opens the same add screen, filled in from that reminder, as the checks of
        // its time and boxes show.
        tap(row(rows, 0));
        HealthTestingReminderAddActivity edit = open(started(list), HealthTestingReminderAddActivity.class);
        assertEquals("07:05", ((TextView) edit.findViewById(R.id.tvTime)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb4)).isChecked());
        // Unchecking cb4 and checking cb5 swaps the second kind, so the row's content changes
        // while its days stay the same.
        click(edit, R.id.cb4);
        click(edit, R.id.cb5);
        click(edit, R.id.btnSave);
        waitUntil(() -> edit.isFinishing() && "血糖,体脂 周一,周日".equals(shown(row(rows, 0), R.id.tvContent)));

        // A new reminder's switch starts on.
        CompoundButton on = row(rows, 0).findViewById(R.id.switch1);
        assertTrue(on.isChecked());
        tap(on);
        // A freshly opened list is loaded again, so its unchecked switch shows the toggle was
        // stored and not just drawn.
        RecyclerView again = open(HealthTestingReminderActivity.class).findViewById(R.id.rvList);
        waitUntil(() -> again.getAdapter().getItemCount() == 1);
        assertFalse(((CompoundButton) row(again, 0).findViewById(R.id.switch1)).isChecked());

        settled();  // the switch's reload is answered before the delete's
        // A long click on a row of the first list asks for a delete; the positive button confirms
        // it, and the count falling to zero shows the row is gone.
        row(rows, 0).performLongClick();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
    }

    @Test
    public void readingOutOfRangeWritesMessageThatIsReadDeletedAndClearedWithHomeDot() {
        register("13830000002", "secret");
        LocalDate today = LocalDate.now();
        // Of these three readings on the same day, 150/95 and 100/50 are outside the normal range
        // and 120/80 is inside it, so two messages are expected.
        bloodPressure("150", "95", "80", today);
        bloodPressure("120", "80", "70", today);
        bloodPressure("100", "50", "70", today);
        MainActivity main = open(MainActivity.class);
        // The home fragment is found among the main screen's fragments; its toolbar holds the
        // message icon that the later checks read.
        Toolbar home = ((PhysicalTestFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PhysicalTestFragment).findFirst().get()).getView().findViewById(R.id.mToolbar);
        // The icon changes to the dotted picture only after the server reports unread messages,
        // hence the wait.
        waitUntil(() -> icon(main, home, R.mipmap.ic_youxiaoxi_dot_58x58));
        // The item named itemMall is the one that opens the message list.
        home.getMenu().performIdentifierAction(R.id.itemMall, 0);
        MessageActivity messages = open(started(main), MessageActivity.class);
        RecyclerView rows = messages.findViewById(R.id.rvList);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("血压偏低", shown(row(rows, 0), R.id.name));
        assertEquals("血压偏高", shown(row(rows, 1), R.id.name));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.ivDot).getVisibility());

        // Opening a message goes to the blood pressure history and marks only that message as
        // read, so its dot disappears while the other row keeps its dot.
        tap(row(rows, 0));
        assertEquals(BloodPressureHistoricalDataActivity.class.getName(), next(messages));
        waitUntil(() -> row(rows, 0).findViewById(R.id.ivDot).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.ivDot).getVisibility());

        row(rows, 1).performLongClick();
        // In this confirm dialog the negative button performs the delete; the toast and the row
        // count of one show that it happened.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        waitForToast("删除成功");
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);

        Toolbar toolbar = messages.findViewById(R.id.mToolbar);
        // The action_save item opens the clear-all confirmation, and again the negative button
        // carries it out.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        waitForToast("清空成功");
        View list = messages.findViewById(R.id.swipeRefreshLayout);
        // Once the list is cleared its layout is hidden, and the home icon goes back to the plain
        // picture without the dot.
        waitUntil(() -> list.getVisibility() == View.GONE && icon(main, home, R.mipmap.ic_xiaoxi_54x54));
    }

    @Test
    public void reportShowsLatestValuesOfChosenRangeAndOpensReferenceTable() throws IOException {
        // The result of register opens the profile page, whose name and birth date later appear in
        // the report's header.
        Register2Activity profile = open(register("13830000003", "secret"), Register2Activity.class);
        text(profile, R.id.llName, "李四");
        text(profile, R.id.llHeight, "175");
        // Months count from zero here, so 0 is January, which matches the age check below.
        date(profile, R.id.llBirthDate, 1990, 0, 1);
        text(profile, R.id.llWeight, "70");
        text(profile, R.id.llAddress, "上海");
        text(profile, R.id.llRelativesOfThePhone, "13830000004");
        assertEquals("保存成功", toastAfter(() -> click(profile, R.id.btnNext)));
        LocalDate today = LocalDate.now();
        // The readings are ten days apart: the report first shows the latest, 150, and a range
        // chosen later shows the older one, 120.
        bloodPressure("120", "80", "70", today.minusDays(10));
        bloodPressure("150", "95", "80", today);
        // Uric acid is posted straight through the API, dated today at 09:00.
        ReadingJobsTest.api().addNiaoSuanData("600", today + " 09:00:00", 2, "", 0, "", "", 0, "addNiaoSuanData").execute();

        HealthReportActivity report = open(HealthReportActivity.class);
        // Both values come from the server, so the test waits until each one appears.
        waitUntil(() -> "150".equals(shown(report, R.id.tv8x1)) && "600".equals(shown(report, R.id.tv2x1)));
        assertEquals(View.VISIBLE, report.findViewById(R.id.iv2).getVisibility());
        assertEquals("李四", shown(report, R.id.tvName));
        // The age is the number of whole years from 1 January 1990 to today.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 1, 1), today).getYears()), shown(report, R.id.tvAge));
        assertEquals("收缩压", shown(report, R.id.tv8x0));
        assertEquals("90-139", shown(report, R.id.tv8x3));
        // 150 is above 90-139, so the systolic warning icon shows, while iv10 stays hidden.
        assertEquals(View.VISIBLE, report.findViewById(R.id.iv8).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.iv10).getVisibility());

        // Forty days back to today is 41 days counting both ends, more than 31, so a toast refuses
        // the range.
        range(report, today.minusDays(40), today);
        waitForToast("最多只能选择31天");
        // This 11-day range holds no reading (the readings are ten days ago and today), so the
        // report's content is hidden.
        range(report, today.minusDays(40), today.minusDays(30));
        View content = first(report.findViewById(R.id.evBase), ScrollView.class);
        waitUntil(() -> content.getVisibility() == View.GONE);
        // Days 12 to 8 before today include the reading from ten days ago, 120, which is inside
        // 90-139, so the warning icon goes away.
        range(report, today.minusDays(12), today.minusDays(8));
        waitUntil(() -> "120".equals(shown(report, R.id.tv8x1)) && content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, report.findViewById(R.id.iv8).getVisibility());
        // The uric acid of today is not in this range: its group is emptied
        assertEquals("", shown(report, R.id.tv2x1) + shown(report, R.id.tv2x2));
        assertEquals(View.GONE, report.findViewById(R.id.iv2).getVisibility());
        // Both ends of the range are shown in LocalDate's ISO form, joined by the separator.
        assertEquals(today.minusDays(12) + " 至 " + today.minusDays(8), shown(report, R.id.tvScreeningTime));

        // This cell opens the body fat reference table.
        click(report, R.id.tv11x30);
        assertEquals(BodyFatReferenceActivity.class.getName(), next(report));
    }

    @Test
    public void reportOfExpiredSessionSendsUserBackToLogin() {
        // The app still holds a session cookie that the server no longer knows
        HttpUrl url = HttpUrl.parse(System.getProperty("ehealth.server"));
        // The cookie is saved for the server's own URL, so the report's first request carries it.
        RetrofitHelper.INSTANCE.client(RuntimeEnvironment.getApplication()).cookieJar()
                .saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "JSESSIONID=expired; Path=/")));
        HealthReportActivity report = open(HealthReportActivity.class);
        // The report responds to the rejected session by starting login and finishing itself.
        assertEquals(LoginActivity.class.getName(), next(report));
        waitUntil(report::isFinishing);
    }

    // --- a user's steps ---

    /** Blood pressure entered by hand at 08:00 of that day, in the morning. */
    private static void bloodPressure(String high, String low, String heart, LocalDate day) {
        // Each call opens a new manual-entry screen, so several readings can be entered one after
        // another.
        BloodPressureManualActivity screen = open(BloodPressureManualActivity.class);
        type(screen, R.id.et1, high);
        type(screen, R.id.et2, low);
        type(screen, R.id.et3, heart);
        click(screen, R.id.rbBG1);
        // The month is passed counted from zero; after the date comes the time() step, which casts
        // the newest dialog, so the date step must leave a time picker open.
        date(screen, R.id.llMeasuringTime, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        time(8, 0);
        // The assert fails if saving shows any toast other than the success text.
        assertEquals("保存成功", toastAfter(() -> click(screen, R.id.btnSave)));
    }

    /** The time picker that is open: picks the time and confirms. */
    private static void time(int hour, int minute) {
        // Casts the newest dialog, so a caller must open the picker just before; any other kind of
        // dialog there throws ClassCastException.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The report's calendar dialog: picks the days from first to last and confirms. */
    private static void range(HealthReportActivity report, LocalDate first, LocalDate last) {
        click(report, R.id.llScreeningTime);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MaterialCalendarView calendar = dialog.findViewById(R.id.calendarView);
        // selectRange marks every day from first to last, and the positive button applies them to
        // the report.
        calendar.selectRange(day(first), day(last));
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static CalendarDay day(LocalDate date) {
        // CalendarDay takes months counted from zero, so a March date (month value 3) becomes
        // month 2.
        return CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    /** Whether the home tab's message icon is this picture. */
    private static boolean icon(Activity main, Toolbar home, int picture) {
        // Drawables loaded from the same resource share one ConstantState, so comparing them by
        // identity tells which picture the menu item shows.
        return home.getMenu().findItem(R.id.itemMall).getIcon().getConstantState()
                == main.getResources().getDrawable(picture, null).getConstantState();
    }

    /**
     * Reads a TextView on a whole screen; the overload below reads one inside a list row.
     */
    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
