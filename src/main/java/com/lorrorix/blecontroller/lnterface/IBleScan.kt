/*
 * Scan listener. onScan gets each found device, its signal strength and its advertisement. When
 * none is given, the advertisement is an empty array.
 */
package com.lorrorix.blecontroller.lnterface

import android.bluetooth.BluetoothDevice
import com.lorrorix.blecontroller.core.BleScanning
import com.lorrorix.blecontroller.state.BleState

interface IBleScan {
    fun onScan(device: BluetoothDevice, rssi: Int, scanning: BleScanning, scanRecord: ByteArray = ByteArray(0)): Boolean
    fun onScanStateChange(bleState: BleState, scanning: BleScanning)
}
