package com.lorrorix.blecontroller.state

import com.lorrorix.blecontroller.core.BleBase
import java.util.Timer
import java.util.TimerTask

class BleTimer(
    private val time: Long,
    private val times: Int,
    private val bleBase: BleBase,
    private val order: BleStateCodeOrder
) {
    private var timer: Timer? = null
    private var step = 0

    @Synchronized
    fun timeingBegins() {
        timer?.cancel()
        timer = Timer(true)
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                bleBase.bleChangeState(order, BleStateCodeState.TIME_OUT)
            }
        }, time)
        // The work in hand is reported as begun: the screens show ING, and the body-fat clients
        // take it as their current work, whose acknowledgement ends the timer.
        bleBase.bleChangeState(order, BleStateCodeState.ING)
    }

    @Synchronized
    fun reset() {
        timer?.cancel()
        timer = null
        step = 0
    }

    @Synchronized
    fun stepping(): Boolean {
        return ++step >= times
    }
}
