/*
 * Stand-in for Android-BluetoothKit (com.inuker.bluetooth.library), which is not served: only the
 * members this project calls, doing the work over Android's Bluetooth LE API.
 */
package com.inuker.bluetooth.library.model;

import java.util.List;

/**
 * The services of a connected device, as discovered.
 */
public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = services;
    }

    public List<BleGattService> getServices() {
        return services;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BleGattService service : services) {
            sb.append("Service: ").append(service.getUUID()).append('\n');
            for (BleGattCharacter character : service.getCharacters()) {
                sb.append("  Character: ").append(character.getUuid()).append('\n');
            }
        }
        return sb.toString();
    }
}
