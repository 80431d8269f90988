/*
 * Listener that gets one record as strings: serial, date, time, batch and five measurement fields.
 * It also gets connection state changes.
 */
package com.lorrorix.blecontroller.lnterface

import com.lorrorix.blecontroller.state.BleState

interface IBleGetData {
    fun onReceive(
        serialNumber: String,
        date: String,
        time: String,
        batchNumber: String,
        chol: String,
        hdlc: String,
        trig: String,
        calcldl: String,
        tchdl: String
    )
    fun onConnectStateChange(bleState: BleState)
}
