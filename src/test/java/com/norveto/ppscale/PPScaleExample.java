/*
 * Runs the scale SDK end to end against the BleDevice named "Health Scale". A PPScale is built
 * with options, a user profile and two listeners, and then searches, connects, takes one weighing
 * and disconnects. The listeners print each work state and weight and add them to lists, which the
 * waits poll to move the example on. The order is: search, wait until the scale is notifying,
 * weigh, wait for a weight, then turn the scale off and disconnect.
 */
package com.norveto.ppscale;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.lorrorix.ehealth.AppHost;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.PPScale;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.business.state.PPBleSwitchState;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserGender;
import com.norveto.ppscale.vo.PPUserModel;
import device.BleDevice;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The body-scale SDK's example (README): a PPScale built with its Builder searches, finds a
 * simulated "Health Scale" by its advertisement, connects and prints what its listeners get.
 */
@RunWith(RobolectricTestRunner.class)
public class PPScaleExample {
    @Test
    public void example() {
        BleDevice scale = BleDevice.named("Health Scale").on();
        // Copy-on-write lists let the waits read them while the listeners add to them.
        List<PPBleWorkState> states = new CopyOnWriteArrayList<>();
        List<Double> weights = new CopyOnWriteArrayList<>();

        BleOptions options = new BleOptions();
        options.setSearchTag(1); // connect to a connectable scale as soon as it is found
        PPScale ppScale = new PPScale.Builder(RuntimeEnvironment.getApplication())
                .setBleOptions(options)
                .setUserModel(new PPUserModel.Builder().setSex(PPUserGender.PPUserGenderMale).setHeight(175).setAge(35).build())
                .setBleStateInterface(new PPBleStateInterface() {
                    @Override
                    public void monitorBluetoothWorkState(PPBleWorkState state, PPDeviceModel device) {
                        states.add(state);
                        // Some states come with no device, and then only the state is printed.
                        System.out.println("state: " + state + (device == null ? "" : "  " + describe(device)));
                    }

                    @Override
                    public void monitorBluetoothSwitchState(PPBleSwitchState state) {
                        System.out.println("Bluetooth: " + state);
                    }
                })
                .setProtocalFilterImpl(new ProtocalFilterImpl() {
                    @Override
                    public void onWeightData(PPDeviceModel device, double weightKg, int impedance, PPBodyFatModel bodyFat) {
                        System.out.println("weight: " + weightKg + " kg, impedance " + impedance + " ohm"
                                + (bodyFat == null ? "" : String.format(", body fat %.1f %%", bodyFat.getPpBodyfatPercentage())));
                        weights.add(weightKg);
                    }
                })
                .build();

        ppScale.startSearchBluetoothScaleWithMacAddressList();
        // Weighing is sent only once the scale is notifying.
        AppHost.waitUntil(scale::notifying);
        // 65.0 kg with an impedance of 500 ohms, which reach the listener as weightKg and
        // impedance.
        scale.weigh(65.0, 500);
        AppHost.waitUntil(() -> !weights.isEmpty());

        scale.off();
        ppScale.disConnect();
        // Moving the main looper 300 ms forward lets delayed callbacks run, so the disconnected
        // state can be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHost.waitUntil(() -> states.contains(PPBleWorkState.PPBleWorkStateDisconnected));
        // The search is stopped last, after the disconnect has been reported.
        ppScale.stopSearch();
        System.out.println("connected now: " + ppScale.isConnected());
    }

    static String describe(PPDeviceModel d) {
        // A device with no protocol prints only its name and address; otherwise its type,
        // protocol, calculation, functions, battery and connectable flag follow.
        return d.getDeviceName() + " " + d.getDeviceMac() + (d.deviceProtocolType == null ? "" : " type " + d.deviceType
                + " protocol " + d.deviceProtocolType + " calculation " + d.deviceCalcuteType + " functions " + d.deviceFuncType
                + " battery " + d.getBatteryPower() + " connectable " + d.deviceConnectAbled);
    }
}
