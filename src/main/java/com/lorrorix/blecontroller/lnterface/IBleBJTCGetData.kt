package com.lorrorix.blecontroller.lnterface

import com.lorrorix.blecontroller.state.BleState

interface IBleBJTCGetData {
    fun onReceive(bpm: Int, spo: Int, bp_sys: Int, bp_dia: Int, bp_pulse: Int, xt: Int, tw: Double)
    fun onConnectStateChange(bleState: BleState)
}
