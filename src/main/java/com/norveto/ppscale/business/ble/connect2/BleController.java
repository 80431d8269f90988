/*
 * Declares the operations a caller uses to drive a Bluetooth LE scale: scanning, optionally
 * narrowed to given addresses, connecting and disconnecting, and sending device commands such as
 * unit changes, time sync, history and Wi-Fi setup. BleSearchManager implements it by running the
 * scans itself and forwarding the commands to its connection delegate.
 */
package com.norveto.ppscale.business.ble.connect2;

import com.inuker.bluetooth.library.BluetoothClient;
import com.norveto.ppscale.business.ble.PPScale;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.vo.PPDeviceModel;

import java.util.List;

public interface BleController {
    void searchDevices();

    void searchAgain();

    void stopSearch();

    BluetoothClient getBluetoothClient();

    void sendDeleteWifiConfig();

    void sendInquiryWifiConfig();

    void sendResetDevice();

    /**
     * In BleSearchManager this supplies the address list, options and listeners that the search
     * and connect paths read later.
     */
    void setupScale(PPScale.Builder builder);

    void connectScale(PPDeviceModel deviceModel);

    boolean isConnected();

    void disconnect();

    void exitBMDJModel();

    void fetchHistoryData();

    void sendSyncTime();

    void deleteHistoryData();

    void toZeroKitchenScale();

    void setServerIp(String serverIp);

    void configWifi(String ssid, String password);

    void setSendResultCallBack(PPBleSendResultCallBack sendResultCallBack);

    void setServerDns(String serverDns);

    void sendUnitData(PPUnitType unitType);

    void sendSwitchUnitAndHistory(PPUnitType unitType);

    void changeKitchenScaleUnit(PPUnitType unitType);

    void addAddressFilter(String filterAddress);

    void startSearchByAddresses(List<String> macs);

    void startSearchWithRetry(boolean loopSearch);
}
