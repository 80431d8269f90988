/*
 * Connects each client to a simulated device from BleDevice and checks, in order, the state
 * strings its listener reports. A measurement is triggered between connecting and dropping the
 * link. The listener is attached by reflection because each client's setter takes its own
 * interface. Readings and states go to separate queues, so a test can wait on either one. Short
 * quiet polls at the end check that no extra state follows.
 */
package com.lorrorix.blecontroller.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import com.elvishew.xlog.XLog;
import com.lorrorix.blecontroller.state.BleState;
import device.BleDevice;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each client with the device it serves: the states from connecting to a dropped link, and a reading between. */
@RunWith(RobolectricTestRunner.class)
public class BleClientStateTest {
    /**
     * The states a successful connection is expected to report, ending with CONNECT/FINISH.
     */
    static final String[] CONNECTED = {"CONNECT/ING", "CONNECT/RESPONSE", "DISCOVERED_SERVICES/ING",
            "DISCOVERED_SERVICES/RESPONSE", "CONNECT/FINISH"};
    final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
    final Context ctx = RuntimeEnvironment.getApplication();

    <C extends BleBase> C listened(C client) throws ReflectiveOperationException {
        XLog.init();
        // Methods are matched by name because each client's setter takes a different listener
        // type; if there were several overloads, each would get a proxy feeding the same two
        // queues.
        for (Method set : client.getClass().getMethods()) {
            if (!set.getName().equals("setiBleGetData")) continue;
            Class<?> type = set.getParameterTypes()[0];
            set.invoke(client, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                if (m.getName().equals("onReceive")) got.add(a);
                else states.add(((BleState) a[0]).getOrder().name().replace("CS_BLE_", "") + "/" + ((BleState) a[0]).getState());
                return null;
            }));
        }
        return client;
    }

    void expect(String... sequence) throws InterruptedException {
        // Each expected state must arrive within three seconds and in this order; one that does
        // not arrive fails as null.
        for (String s : sequence) assertEquals(s, states.poll(3, TimeUnit.SECONDS));
    }

    void connectMeasureDrop(BleBase client, String name, Consumer<BleDevice> measure, String... afterDrop) throws Exception {
        BleDevice device = BleDevice.named(name).on();
        listened(client).connect(device.address);
        expect(CONNECTED);
        measure.accept(device);
        // Only checks that some reading arrived, not its value; the name labels the failure.
        assertNotNull(name, got.poll(3, TimeUnit.SECONDS));
        device.drop();
        expect(afterDrop);
        // A 300 ms quiet period after the drop checks that no further state follows the expected
        // ones.
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void everyClientConnectsMeasuresAndReportsADroppedLink() throws Exception {
        // A dropped link is expected to show as OUTAGES and then ERROR for every client.
        String[] error = {"CONNECT/OUTAGES", "CONNECT/ERROR"};
        connectMeasureDrop(new BPBleClient(ctx), "Bluetooth BP-S1", d -> d.bloodPressure(120, 80, 72), error);
        connectMeasureDrop(new BGBleClient(ctx), "BeneCheck GL-S2", d -> d.glucose(5.6), error);
        connectMeasureDrop(new BGBleClient2(ctx), "BeneCheck TC-S3", d -> d.glucose(5.6), error);
        connectMeasureDrop(new BGTCBleClient(ctx), "BeneCheck GL-S4", d -> d.cholesterol(5.17), error);
        connectMeasureDrop(new BGTCBleClient2(ctx), "BeneCheck-S5", d -> d.cholesterol(5.17), error);
        connectMeasureDrop(new BJUABleClient(ctx), "BeneCheck GL-S6", d -> d.uricAcid(0.357), error);
        connectMeasureDrop(new BJUABleClient2(ctx), "BeneCheck TC-S7", d -> d.uricAcid(0.357), error);
        connectMeasureDrop(new UABleClient(ctx), "CardioChek S8", d -> d.lipidPanel("5.2", "1.3", "1.7", "3.1", "4.0"), error);
        connectMeasureDrop(new BFBleNewClient(ctx, true, new byte[0]), "Health Scale", d -> d.weigh(65, 500), error);
    }

    @Test
    public void healthScaleWithNoNotificationToTurnOnReportsAConnectError() throws Exception {
        // The scale offers FFF4 under service FFF0 with only the read property, so there is no
        // notification to turn on.
        BleDevice scale = new BleDevice("Health Scale", "C0:FF:EE:01:00:01", null)
                .characteristic(BleDevice.uuid16(0xfff0), BleDevice.uuid16(0xfff4), BluetoothGattCharacteristic.PROPERTY_READ).on();
        listened(new BFBleNewClient(ctx, true, new byte[0])).connect(scale.address);
        expect("CONNECT/ING", "CONNECT/RESPONSE", "DISCOVERED_SERVICES/ING");
        // Waits up to eight seconds rather than expect's three, leaving room for the discovery
        // stage to time out.
        assertEquals("DISCOVERED_SERVICES/TIME_OUT", states.poll(8, TimeUnit.SECONDS));
        expect("CONNECT/ERROR");
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lsScaleRegistersOnItsFirstLinkAndMeasures() throws Exception {
        BleDevice scale = BleDevice.named("LS212-B").on();
        // Byte 22 of the advertisement must be 0 before the first link and 1 after it.
        assertEquals(0, scale.advertisement()[22]);
        // The first client is built with false and the second with true, each with the current
        // advertisement; only the second is expected to report the full connected sequence.
        listened(new BFBleClient(ctx, false, scale.advertisement())).connect(scale.address);
        // no FINISH for an unregistered scale; the register exchange ends in a sync the scale acknowledges
        // (no TIME_OUT follows)
        expect("CONNECT/ING", "CONNECT/RESPONSE", "DISCOVERED_SERVICES/ING", "DISCOVERED_SERVICES/RESPONSE",
                "CS_TZ体脂_TBSJ同步数据/ING");
        assertEquals(1, scale.advertisement()[22]);
        scale.weigh(65, 500);
        // weigh(65, 500) is reported as 6500 and 500, so the weight arrives in hundredths of a
        // kilogram.
        assertArrayEquals(new Object[] {6500, 500}, got.poll(3, TimeUnit.SECONDS));
        assertNull(states.poll(2, TimeUnit.SECONDS));
        // The second write the scale received on its acknowledgement characteristic must be
        // exactly 0, 1, 1.
        assertArrayEquals(new byte[] {0, 1, 1}, scale.writes(BleDevice.LS_ACK_WRITE).get(1));

        // A new proxy is attached, but it feeds the same queues, so leftover states from the first
        // client would show up here.
        BFBleClient registered = listened(new BFBleClient(ctx, true, scale.advertisement()));
        registered.connect(scale.address);
        expect(CONNECTED);
        scale.drop();
        expect("CONNECT/OUTAGES", "CONNECT/ERROR");
    }
}
