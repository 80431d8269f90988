/*
 * Callbacks through which the app follows Bluetooth activity: a scale's search and connection
 * state, and the phone's Bluetooth switch turning on or off.
 */
package com.norveto.ppscale.business.ble.listener;

import com.norveto.ppscale.business.state.PPBleSwitchState;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.vo.PPDeviceModel;

public interface PPBleStateInterface {
    /**
     * The device is null for the search states.
     */
    void monitorBluetoothWorkState(PPBleWorkState state, PPDeviceModel deviceModel);

    void monitorBluetoothSwitchState(PPBleSwitchState state);
}
