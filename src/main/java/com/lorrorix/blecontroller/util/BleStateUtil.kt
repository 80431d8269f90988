/*
 * Formats a BleState as readable text for the log.
 */
package com.lorrorix.blecontroller.util

import com.lorrorix.blecontroller.state.BleState

object BleStateUtil {
    fun getState(state: BleState): String {
        return "BleState(${state.order}, ${state.state})"
    }
}
