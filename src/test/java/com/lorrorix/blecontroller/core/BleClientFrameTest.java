/*
 * Runs under Robolectric with a shadowed Bluetooth adapter. Each test connects a client to one
 * fixed address and takes the last GATT that the shadow device recorded. It then calls that GATT's
 * callback onCharacteristicChanged with hand-built frames, as if the peripheral had notified them.
 * Listeners are dynamic proxies that queue the argument array of each onReceive call, and the
 * assertions check those arguments.
 */
package com.lorrorix.blecontroller.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.elvishew.xlog.XLog;
import com.lorrorix.blecontroller.lnterface.*;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames fed through the GATT notification path reach the listener as readings. */
@RunWith(RobolectricTestRunner.class)
public class BleClientFrameTest {
    static final String ADDR = "AA:BB:CC:DD:EE:FF";
    final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
    Context ctx;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Sets up XLog before any client is created in the test.
        XLog.init();
        ctx = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type) {
        // One proxy serves any listener interface: onReceive arguments are queued as one array,
        // and every other method, such as a state callback, just returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("onReceive")) got.add(a);
            return null;
        });
    }

    /**
     * Parses space-separated hex bytes: "7A" gives 122. Values above 7F turn negative in the byte
     * cast, so "E8" gives -24.
     */
    static byte[] hex(String s) {
        String[] p = s.split(" ");
        byte[] b = new byte[p.length];
        for (int i = 0; i < p.length; i++) b[i] = (byte) Integer.parseInt(p[i], 16);
        return b;
    }

    Object[] feed(BleBase client, byte[]... frames) throws InterruptedException {
        client.connect(ADDR);
        // The shadow device keeps a GATT for each connection made to it; the last one is the
        // connection this call just opened.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDR)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The UUID is random, so these tests exercise how the client handles the value, not which
        // characteristic the value came on.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        for (byte[] f : frames) {
            // The same characteristic object is reused, so its value is set again before each
            // callback.
            ch.setValue(f);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        }
        // Returns the first queued reading, or null after three seconds; any further readings stay
        // queued for the caller to poll.
        return got.poll(3, TimeUnit.SECONDS);
    }

    static void assertReading(Object[] r, double value, Object... date) {
        // The expected date fields are boxed to Integer, so the listener's first six arguments
        // must equal them exactly.
        assertArrayEquals(date, Arrays.copyOf(r, 6));
        // The reading sits at index 6 and is compared within 1e-9, so a value such as 100 / 18.0
        // only has to match to floating-point precision.
        assertEquals(value, (Double) r[6], 1e-9);
    }

    @Test
    public void bloodPressureFrame() throws Exception {
        BPBleClient c = new BPBleClient(ctx);
        c.setiBleGetData(listener(IBleBPGetData.class));
        // Bytes 3 to 5 are 0x78, 0x50 and 0x48, which are 120, 80 and 72, the values the first
        // assertion expects.
        byte[] f8 = hex("00 00 00 78 50 48 00 00");
        // the repeated 8-byte frame within 5 s is dropped; the 16-byte one is not de-duplicated
        assertArrayEquals(new Object[] {120, 80, 72}, feed(c, f8, f8, hex("00 00 00 7A 52 46 00 00 00 00 00 00 00 00 00 00")));
        // The second reading is polled separately, since feed returns only the first.
        assertArrayEquals(new Object[] {122, 82, 70}, got.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void glucoseRecordClientsDecodeSfloat() throws Exception {
        BGBleClient bg = new BGBleClient(ctx);
        bg.setiBleGetData(listener(IBleBGGetData.class));
        // E8 07 read little-endian is 2024, followed by month 5, day 17, hour 14, minute 30 and
        // second 0. The value bytes 38 C0 form the IEEE 11073 SFLOAT 0xC038: exponent -4, mantissa
        // 56, giving 0.0056, which is expected to be reported as 5.6.
        assertReading(feed(bg, hex("06 41 00 E8 07 05 11 0E 1E 00 38 C0")), 5.6, 2024, 5, 17, 14, 30, 0);
        BGTCBleClient tc = new BGTCBleClient(ctx);
        tc.setiBleGetData(listener(IBleBJTCGetData.class));
        // The value bytes 05 B2 form 0xB205: exponent -5, mantissa 517, giving 0.00517, which is
        // expected as 5.17. The frame's second byte differs from the glucose frame's.
        assertReading(feed(tc, hex("06 61 00 E8 07 05 11 0E 1E 00 05 B2")), 5.17, 2024, 5, 17, 14, 30, 0);
        BJUABleClient ua = new BJUABleClient(ctx);
        ua.setiBleGetData(listener(IBleBJUAGetData.class));
        // The value bytes 65 A1 form 0xA165: exponent -6, mantissa 357, giving 0.000357, which is
        // expected as 0.357.
        assertReading(feed(ua, hex("06 51 00 E8 07 05 11 0E 1E 00 65 A1")), 0.357, 2024, 5, 17, 14, 30, 0);
    }

    @Test
    public void typeByteClientsDecodeMgPerDl() throws Exception {
        // Byte 4 is filled with each client's own value. The tail is year 0x18 (24), month 5, day
        // 17, hour 14 and minute 30, then 64 00, which is 100 little-endian. No seconds byte
        // follows, yet 0 is expected.
        String f = "00 00 00 00 %s 00 00 00 00 00 00 00 18 05 11 0E 1E 64 00";
        BGBleClient2 bg = new BGBleClient2(ctx);
        bg.setiBleGetData(listener(IBleBGGetData.class));
        // 100 / 18.0 comes to about 5.556.
        assertReading(feed(bg, hex(String.format(f, "41"))), 100 / 18.0, 24, 5, 17, 14, 30, 0);
        BGTCBleClient2 tc = new BGTCBleClient2(ctx);
        tc.setiBleGetData(listener(IBleBJTCGetData.class));
        // 100 / 38.66 comes to about 2.587.
        assertReading(feed(tc, hex(String.format(f, "61"))), 100 / 38.66, 24, 5, 17, 14, 30, 0);
        BJUABleClient2 ua = new BJUABleClient2(ctx);
        ua.setiBleGetData(listener(IBleBJUAGetData.class));
        // 100 / 16.81 / 10 comes to about 0.595.
        assertReading(feed(ua, hex(String.format(f, "51"))), 100 / 16.81 / 10.0, 24, 5, 17, 14, 30, 0);
    }

    @Test
    public void lipidPanelRecordAcrossChunks() throws Exception {
        UABleClient c = new UABleClient(ctx);
        c.setiBleGetData(listener(IBleGetData.class));
        // A GBK-encoded text record of labelled lines that ends in blank lines; GBK is what lets
        // the Chinese labels be fed as real bytes.
        byte[] rec = (" 序列号 :  123456\r\n 日  期 :  2024 05 17\r\n 时  间 :  02:30 PM\r\n 批  号 :  LOT1\r\n"
                + " CHOL   :  5.2\r\n HDLCHOL:  1.3 mmol/L\r\n TRIG   :  1.7\r\n CALCLDL:  3.1\r\n TC/HDL :  4.0\r\n\r\n\r\n")
                .getBytes(Charset.forName("GBK"));
        // (n + 19) / 20 is n / 20 rounded up, so a 41-byte record gives 3 chunks of 20, 20 and 1
        // bytes, each fed as its own notification.
        byte[][] chunks = new byte[(rec.length + 19) / 20][];
        for (int i = 0; i < chunks.length; i++) chunks[i] = Arrays.copyOfRange(rec, i * 20, Math.min(rec.length, i * 20 + 20));
        // The expected values show the parsing the record must get: the date keeps a leading space
        // and its spaces become dashes, 02:30 PM becomes 14:30, and the unit after the HDLCHOL
        // value is dropped.
        assertArrayEquals(new Object[] {"123456", " 2024-05-17", "14:30", "LOT1", "5.2", "1.3", "1.7", "3.1", "4.0"},
                feed(c, chunks));
    }
}
