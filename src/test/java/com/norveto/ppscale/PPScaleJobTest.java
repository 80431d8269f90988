/*
 * Tests the scale SDK at two levels, both against the BleDevice named "Health Scale". First, a
 * whole PPScale searches, connects and delivers one weight. Second, its BleConnectManager is used
 * alone for commands sent with no scale or before the scale is writable, and for a repeated
 * connect. Listener output goes into concurrent collections that the waits read.
 */
package com.norveto.ppscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.BluetoothClient;
import com.lorrorix.ehealth.AppHost;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.PPScale;
import com.norveto.ppscale.business.ble.connect.BleConnectManager;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.business.state.PPBleSwitchState;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;
import com.norveto.ppscale.vo.PPScaleSendState;
import com.norveto.ppscale.vo.PPUserGender;
import com.norveto.ppscale.vo.PPUserModel;
import device.BleDevice;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23: a PPScale finds a scale by its advertisement, connects, and hands the device model and weight to its listeners. */
@RunWith(RobolectricTestRunner.class)
public class PPScaleJobTest {
    @Test
    public void findsTheScaleConnectsAndHandsOverTheWeight() {
        BleDevice scale = BleDevice.named("Health Scale").on();
        // Keeps the last device reported with each work state, so the test can tell which states
        // occurred.
        Map<PPBleWorkState, PPDeviceModel> states = new ConcurrentHashMap<>();
        List<String> weights = new CopyOnWriteArrayList<>();
        BleOptions options = new BleOptions();
        options.setSearchTag(1);
        PPScale ppScale = new PPScale.Builder(RuntimeEnvironment.getApplication())
                .setBleOptions(options)
                .setUserModel(new PPUserModel.Builder().setSex(PPUserGender.PPUserGenderFemale).setHeight(165).setAge(30).build())
                .setBleStateInterface(new PPBleStateInterface() {
                    @Override
                    public void monitorBluetoothWorkState(PPBleWorkState state, PPDeviceModel device) {
                        // ConcurrentHashMap rejects null values, so a state reported without a
                        // device is stored with an empty model.
                        states.put(state, device == null ? new PPDeviceModel(null, null) : device);
                    }

                    @Override
                    public void monitorBluetoothSwitchState(PPBleSwitchState state) {
                    }
                })
                .setProtocalFilterImpl(new ProtocalFilterImpl() {
                    @Override
                    public void onWeightData(PPDeviceModel device, double weightKg, int impedance, PPBodyFatModel bodyFat) {
                        weights.add(weightKg + "/" + impedance + "/" + (bodyFat != null) + "/" + device.getDeviceMac());
                    }
                })
                .build();

        ppScale.startSearchBluetoothScaleWithMacAddressList();
        AppHost.waitUntil(scale::notifying);
        // The Connecting state carries the device the search found; its address and CF type come
        // from the advertisement.
        PPDeviceModel found = states.get(PPBleWorkState.PPBleWorkStateConnecting);
        assertEquals(scale.address, found.getDeviceMac());
        assertEquals(PPScaleDefine.PPDeviceType.PPDeviceTypeCF, found.deviceType);
        assertNotNull(states.get(PPBleWorkState.PPBleWorkStateConnected));
        // Both Connected and Writable must have been reported before the weighing.
        assertNotNull(states.get(PPBleWorkState.PPBleWorkStateWritable));
        assertTrue(ppScale.isConnected());

        scale.weigh(72.5, 480);
        AppHost.waitUntil(() -> !weights.isEmpty());
        // One weighing gives exactly one entry: 72.5 kg, impedance 480, a body fat model present,
        // and the scale's address.
        assertEquals("[72.5/480/true/" + scale.address + "]", weights.toString());
    }

    /** Commands with no scale, or before it is writable, are answered; a connect to the connected scale ends at once. */
    @Test
    public void commandsBeforeTheScaleIsWritableAreAnsweredAndAReconnectEnds() {
        BleDevice scale = BleDevice.named("Health Scale").on();
        List<PPScaleSendState> results = new CopyOnWriteArrayList<>();
        // Used without PPScale, the manager needs its client, options and result callback set
        // before any command.
        BleConnectManager manager = new BleConnectManager();
        manager.setBluetoothClient(new BluetoothClient(RuntimeEnvironment.getApplication()));
        manager.setBleOptions(new BleOptions());
        manager.setSendResultCallBack(results::add);
        // Sent before any device is connected.
        manager.configWifi("home", "secret");
        PPDeviceModel wifiScale = new PPDeviceModel(scale.address, scale.name);
        // A CC-type model is connected to directly by its address, with no search.
        wifiScale.deviceType = PPScaleDefine.PPDeviceType.PPDeviceTypeCC;
        manager.connectDevice(wifiScale, null);
        manager.sendUnitData(PPUnitType.Unit_KG);
        manager.disConnect();
        // These four calls give exactly two results, in this order, and the results are already
        // there without any wait.
        assertEquals("[PP_DEVICE_ERROR, PP_DEVICE_NO_CONNECT]", results.toString());

        // The second connect is tried only after the first has finished connecting.
        AppHost.waitUntil(() -> manager.checkConnectStatus() && !manager.isConnecting);
        manager.connectDevice(wifiScale, null);
        // Connecting to the device that is already connected returns without entering the
        // connecting state.
        assertFalse(manager.isConnecting);
    }
}
