package com.norveto.ppscale.business.ble.connect2;

import com.inuker.bluetooth.library.BluetoothClient;
import com.norveto.ppscale.business.ble.PPScale;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.vo.PPDeviceModel;

import java.util.List;

/**
 * Search, connection and command operations of the scale search manager, with setup and unit
 * settings.
 */
public interface BleController {
    void searchDevices();

    void searchAgain();

    void stopSearch2();

    BluetoothClient getBluetoothClient();

    void startMeasure();

    void startHistory();

    void stopHistory();

    /**
     * Call before any search; stores the address list, options and listeners used by scans.
     */
    void setupScale(PPScale.Builder builder);

    void connectScale(PPDeviceModel deviceModel);

    boolean isConnected();

    void disconnect();

    void releaseResources();

    void resetConnection();

    void clearScaleData();

    void deleteHistoryData2();

    void syncTime();

    void setDeviceMac(String deviceMac);

    void sendCommand(String serviceId, String characterId);

    void setSendResultCallBack(PPBleSendResultCallBack sendResultCallBack);

    void setDeviceCode(String code);

    void setWeightUnit(PPUnitType ppUnitType);

    void setHeightUnit(PPUnitType ppUnitType);

    void setTemperatureUnit(PPUnitType ppUnitType);

    /**
     * Sets a single address and turns on auto-connect when it is found.
     */
    void addAddressFilter(String filterAddress);

    void startSearchByAddresses(List<String> macs);

    void startSearchWithRetry(boolean loopSearch);
}
