/*
 * Puts each kind of warning value through the same steps. It opens the kind from the menu and
 * checks the low bound that loads. It tries to save with an empty high bound, saves a new high
 * bound, and reopens the screen to see it kept. Finally it posts a reading above that bound
 * through the API and reads back the reading's status. kind() does the screen steps and calls the
 * Callable last, so the reading is sent only after the new bound is saved.
 */
package com.lorrorix.ehealth;

import static com.lorrorix.ehealth.AppHost.*;
import static com.lorrorix.ehealth.ReadingJobsTest.api;
import static com.lorrorix.ehealth.ReadingJobsTest.day;
import static com.lorrorix.ehealth.ReadingJobsTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import com.lorrorix.ehealth.activity.HealthWarningValueActivity;
import java.io.IOException;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: each kind's warning values loaded and saved on its screen; later readings get their status from them. */
@RunWith(RobolectricTestRunner.class)
public class WarningValueJobsTest {
    @BeforeClass
    public static void server() {
        AppHost.server();
    }

    @Test
    public void warningValuesOfEachKind() throws Exception {
        register("13820000020", "secret");
        // Each kind gets a single reading today at 07:00, so index 0 of that day's list is that
        // reading.
        String time = day(0) + " 07:00:00";
        // Each row of the warning-values menu: the first low bound it loads, a new first high bound, and
        // the status of a reading above that bound (normal under the common range)
        kind(R.id.llBloodPressure, "90", "130", () -> api().addXueYaData(135, 80, 70, time, 2, 1, "", 0, "", "", 0,
                "addXueYaData").execute().isSuccessful() ? api().getXueYaDataByDay(day(0), "getXueYaDataByDay")
                .execute().body().getDataArray().get(0).getDataStatus() : -1);
        // As with 135 over 130, each reading sits just above its new high bound: sugar 5.8 over
        // 5.5, lipid 5.0 over 4.5, uric acid 410 over 400, and weight 66 over 65.
        kind(R.id.llBloodSugar, "3.9", "5.5", () -> api().addXueTangData("5.8", time, 1, 2, "", 0, "", "", 0,
                "addXueTangData").execute().isSuccessful() ? api().getXueTangDataByDay(day(0), "getXueTangDataByDay")
                .execute().body().getDataArray().get(0).getDataStatus() : -1);
        // For lipids the status read is getTcStatus, which is checked against the 4.5 bound.
        kind(R.id.llLipid, "2.8", "4.5", () -> api().addXueZhiData("5.0", "1.0", "1.5", "2.5", 0, time, 2, "", 0, "",
                "", 0, "addXueZhiData").execute().isSuccessful() ? api().getXueZhiDataByDay(day(0), "getXueZhiDataByDay")
                .execute().body().getDataArray().get(0).getTcStatus() : -1);
        kind(R.id.llUricAcid, "208", "400", () -> api().addNiaoSuanData("410", time, 2, "", 0, "", "", 0,
                "addNiaoSuanData").execute().isSuccessful() ? api().getNiaoSuanDataByDay(day(0), "getNiaoSuanDataByDay")
                .execute().body().getDataArray().get(0).getDataStatus() : -1);
        // Weight 53-69 kg: a BMI of 18.5-24 at 170 cm, the height taken when the profile has none
        kind(R.id.llBodyFat, "53", "65", () -> api().addTiZhiData("66", "15", time, 2, "", 0, "", "", 0,
                "addTiZhiData").execute().isSuccessful() ? api().getTiZhiDataByDay(day(0), "getTiZhiDataByDay")
                .execute().body().getDataArray().get(0).getTizhongStatus() : -1);
    }

    private static void kind(int row, String low, String high, Callable<Integer> laterStatus) throws Exception {
        Activity menu = open(HealthWarningValueActivity.class);
        click(menu, row);
        Activity screen = opened(menu);
        // The bounds load after the screen opens; a non-empty high field marks that they have
        // arrived, and without this wait the checks would read empty text.
        waitUntil(() -> text(screen, R.id.etMax1).length() > 0);
        assertEquals(low, text(screen, R.id.etMin1));
        // An empty high bound must be refused with a toast before any save.
        type(screen, R.id.etMax1, "");
        assertEquals("请填充完整", toastAfter(() -> click(screen, R.id.btnSave)));
        type(screen, R.id.etMax1, high);
        assertEquals("保存成功", toastAfter(() -> click(screen, R.id.btnSave)));
        // A successful save finishes the screen, and the menu stays open for the second visit.
        assertTrue(screen.isFinishing());

        click(menu, row);
        Activity again = opened(menu);
        waitUntil(() -> text(again, R.id.etMax1).length() > 0);
        // The bounds load again on reopening, so seeing the new high bound shows it was stored.
        assertEquals(high, text(again, R.id.etMax1));
        // Every kind expects status 3; a failed post returns -1 and so fails here instead of
        // reading a stale status.
        assertEquals(Integer.valueOf(3), laterStatus.call());
    }

    /**
     * Reads a field as a String, where an empty field gives "".
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
