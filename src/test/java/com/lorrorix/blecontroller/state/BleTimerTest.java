/*
 * Checks BleTimer only through the state callbacks of a blood-pressure client that the timers
 * report to. A timer reset after it starts must send nothing beyond its ING state. A timer left to
 * run must end in TIME_OUT, which the client follows with ERROR. stepping is then counted against
 * the tries passed in.
 */
package com.lorrorix.blecontroller.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvishew.xlog.XLog;
import com.lorrorix.blecontroller.core.BPBleClient;
import com.lorrorix.blecontroller.lnterface.IBleBPGetData;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTimerTest {
    @Test
    public void timeoutReachesClientUnlessReset() throws Exception {
        XLog.init();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        BPBleClient client = new BPBleClient(RuntimeEnvironment.getApplication());
        client.setiBleGetData(new IBleBPGetData() {
            @Override public void onReceive(int h, int l, int r) {}
            @Override public void onConnectStateChange(BleState s) { states.add(s.getOrder() + "/" + s.getState()); }
        });
        BleTimer reset = new BleTimer(100, 3, client, BleStateCodeOrder.CS_BLE_DISCOVERED_SERVICES);
        reset.timeingBegins();
        // Reset straight after start, so this 100 ms timer must add nothing after its ING.
        reset.reset();
        // This 150 ms timer is never reset, so its timeout is expected to arrive.
        new BleTimer(150, 3, client, BleStateCodeOrder.CS_BLE_CONNECT).timeingBegins();
        // each begins with ING; the client turns the connect timeout into its connect error
        assertEquals("CS_BLE_DISCOVERED_SERVICES/ING", states.poll(2, TimeUnit.SECONDS));
        assertEquals("CS_BLE_CONNECT/ING", states.poll(2, TimeUnit.SECONDS));
        assertEquals("CS_BLE_CONNECT/TIME_OUT", states.poll(2, TimeUnit.SECONDS));
        assertEquals("CS_BLE_CONNECT/ERROR", states.poll(2, TimeUnit.SECONDS));
        // A 300 ms quiet poll checks that the reset timer never fires late.
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));

        // With 3 passed in, stepping is expected to return false twice and then true on the third
        // call.
        BleTimer tries = new BleTimer(1500, 3, client, BleStateCodeOrder.CS_TZ体脂_TBSJ同步数据);
        assertFalse(tries.stepping());
        assertFalse(tries.stepping());
        assertTrue(tries.stepping());
    }
}
