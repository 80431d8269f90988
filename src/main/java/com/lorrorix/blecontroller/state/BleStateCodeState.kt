/*
 * The stages an operation passes through, from ING to TIME_OUT.
 */
package com.lorrorix.blecontroller.state

enum class BleStateCodeState {
    ING,
    RESPONSE,
    FINISH,
    FAILURE,
    ERROR,
    OUTAGES,
    CANCEL,
    TIME_OUT
}
