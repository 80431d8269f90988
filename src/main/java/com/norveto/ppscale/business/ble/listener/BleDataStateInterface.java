package com.norveto.ppscale.business.ble.listener;

/**
 * What the protocol parser asks of the connection layer.
 */
public interface BleDataStateInterface {
    /**
     * A scale's valid data was seen; deviceFuncType is its PPDeviceFuncType flags.
     */
    void connectDevice(int deviceFuncType);

    void disConnectForced();

    void disConnect();

    void stopRetryConfig();

    void deleteHistoryData();
}
