package com.norveto.ppscale.business.state;

/**
 * Search and connection states reported to PPBleStateInterface.
 */
public enum PPBleWorkState {
    PPBleWorkStateSearching,
    PPBleWorkSearchTimeOut,
    PPBleStateSearchCanceled,
    PPBleWorkStateConnectable,
    PPBleWorkStateConnecting,
    PPBleWorkStateConnected,
    PPBleWorkStateWritable,
    PPBleWorkStateDisconnected
}
