/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library.beacon;

/**
 * One AD structure of an advertisement: its length byte, its type, and the bytes after the type.
 */
public class BeaconItem {
    public int len;
    public int type;
    public byte[] bytes;
}
