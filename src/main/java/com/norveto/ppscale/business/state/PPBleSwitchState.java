package com.norveto.ppscale.business.state;

/**
 * The phone's Bluetooth switch, as reported to PPBleStateInterface.
 */
public enum PPBleSwitchState {
    PPBleSwitchStateOn,
    PPBleSwitchStateOff
}
