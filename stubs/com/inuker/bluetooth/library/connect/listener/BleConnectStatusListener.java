/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    /**
     * status: BluetoothClient.STATUS_CONNECTED (16) or STATUS_DISCONNECTED (33).
     */
    public abstract void onConnectStatusChanged(String mac, int status);
}
