/*
 * Pairs an operation with its stage. newConnectError builds the connect ERROR state that clients
 * close on.
 */
package com.lorrorix.blecontroller.state

class BleState(val order: BleStateCodeOrder, val state: BleStateCodeState) {
    companion object {
        fun newConnectError(): BleState {
            return BleState(BleStateCodeOrder.CS_BLE_CONNECT, BleStateCodeState.ERROR)
        }
    }
}
