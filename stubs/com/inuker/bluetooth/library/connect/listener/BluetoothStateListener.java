/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library.connect.listener;

public abstract class BluetoothStateListener {
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
