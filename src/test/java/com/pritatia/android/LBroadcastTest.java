/*
 * Checks under Robolectric that a Response registered for an action gets onCall only for sends to
 * that action and gets onCallALL for sendAll, with the command passed through as given.
 */
package com.pritatia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcelable;
import com.blankj.utilcode.util.Utils;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LBroadcastTest {
    @Test
    public void sendReachesOnCallAndSendAllReachesOnCallAll() {
        // The utility library gets the test application before LBroadcast is used.
        Utils.init(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        new LBroadcast().register("home", new LBroadcast.Response() {
            @Override public void onCall(String action, LBroadcast.CMD cmd, Parcelable data) { calls.add("one " + action + " " + cmd); }
            @Override public void onCallALL(String action, LBroadcast.CMD cmd, Parcelable data) { calls.add("all " + action + " " + cmd); }
        });
        LBroadcast.Companion.send("home", LBroadcast.CMD.REFRESH, null);
        LBroadcast.Companion.send("other", LBroadcast.CMD.REFRESH, null);
        LBroadcast.Companion.sendAll(LBroadcast.CMD.FINISH, null);
        // Runs everything queued on the main looper, so deliveries made through it are in the list
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The send to "other" adds nothing.
        assertEquals(List.of("one home REFRESH", "all home FINISH"), calls);
    }
}
