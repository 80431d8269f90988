package com.norveto.ppscale.business.ble.connect;

import java.util.UUID;

/**
 * The roles GattServiceDispatcher gives to a scale's discovered characteristics.
 */
public interface GattCharacteristicCallback {
    /**
     * The characteristic the scale notifies its data on (FFF4, or FFF5 in BMDJ mode).
     */
    void onServicesDiscovered(UUID service, UUID character);

    void onWritableCharacteristic(UUID service, UUID character);

    void readBattery(UUID service, UUID character);

    void onNotifyCharacteristic(UUID service, UUID character);
}
