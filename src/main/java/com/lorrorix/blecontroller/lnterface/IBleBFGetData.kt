/*
 * Listener for weight and impedance readings and for connection state changes.
 */
package com.lorrorix.blecontroller.lnterface

import com.lorrorix.blecontroller.state.BleState

interface IBleBFGetData {
    fun onReceive(weight: Int, impedance: Int)
    fun onConnectStateChange(bleState: BleState)
}
