/*
 * Listener for date-and-time-stamped readings with one decimal value, plus connection state
 * changes.
 */
package com.lorrorix.blecontroller.lnterface

import com.lorrorix.blecontroller.state.BleState

interface IBleBJTCGetData {
    fun onReceive(year: Int, month: Int, day: Int, hour: Int, minute: Int, secound: Int, variable: Double)
    fun onConnectStateChange(bleState: BleState)
}
