package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrorix.ehealth.activity.HealthTestingReminderActivity;
import com.lorrorix.ehealth.activity.HealthTestingReminderAddActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals("请完整填写", toastAfter(() -> click(add, R.id.btnSave)));
        click(add, R.id.tvTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        for (int box : new int[] {R.id.cb1, R.id.cb4, R.id.cb01, R.id.cb07}) click(add, box);
        type(add, R.id.etPhone, "13830000001");
        click(add, R.id.btnSave);
        waitUntil(() -> add.isFinishing() && rows.getAdapter().getItemCount() == 1);
        assertEquals("07:05", text(row(rows, 0), R.id.tvTime));
        assertEquals("血糖,血压 周一,周日", text(row(rows, 0), R.id.tvContent));

        tap(row(rows, 0));
        HealthTestingReminderAddActivity edit = open(started(list), HealthTestingReminderAddActivity.class);
        assertEquals("07:05", ((TextView) edit.findViewById(R.id.tvTime)).getText().toString());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb4)).isChecked());
        click(edit, R.id.cb4);
        click(edit, R.id.cb5);
        click(edit, R.id.btnSave);
        waitUntil(() -> edit.isFinishing() && "血糖,体脂 周一,周日".equals(text(row(rows, 0), R.id.tvContent)));

        CompoundButton on = row(rows, 0).findViewById(R.id.switch1);
        assertTrue(on.isChecked());
        tap(on);
        RecyclerView again = open(HealthTestingReminderActivity.class).findViewById(R.id.rvList);
        waitUntil(() -> again.getAdapter().getItemCount() == 1);
        assertFalse(((CompoundButton) row(again, 0).findViewById(R.id.switch1)).isChecked());

        row(rows, 0).performLongClick();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
