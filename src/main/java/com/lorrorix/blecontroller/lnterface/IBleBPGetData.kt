/*
 * Listener for high and low pressure, heart rate, and connection state changes.
 */
package com.lorrorix.blecontroller.lnterface

import com.lorrorix.blecontroller.state.BleState

interface IBleBPGetData {
    fun onReceive(highPressure: Int, lowPressure: Int, heartRate: Int)
    fun onConnectStateChange(bleState: BleState)
}
