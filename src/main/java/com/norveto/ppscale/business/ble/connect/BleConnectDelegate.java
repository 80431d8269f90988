/*
 * Contract for the BLE connection layer of the scale SDK. Setters inject the BluetoothClient,
 * options, user model and listeners; one group of methods sends scale, unit, history and Wi-Fi
 * configuration commands; another opens, checks and closes the link. connectDevice takes a
 * ConnectCallback through which the implementation reports the outcome of the connection.
 */
package com.norveto.ppscale.business.ble.connect;

import com.inuker.bluetooth.library.BluetoothClient;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserModel;

public interface BleConnectDelegate {
    void disconnectWifiDevice();

    void setBluetoothClient(BluetoothClient client);

    void setBleOptions(BleOptions options);

    void setSendResultCallBack(PPBleSendResultCallBack callBack);

    void setStateInterface(PPBleStateInterface stateInterface);

    void sendUnitData(PPUnitType unitType);

    void connectDevice(PPDeviceModel device, ConnectCallback callback);

    void setUserModel(PPUserModel userModel);

    void setServerIp(String serverIp);

    void configWifi(String ssid, String password);

    void setSearching(boolean searching);

    void sendSyncTime();

    void sendSwitchUnitAndHistory(PPUnitType unitType);

    void setServerDns(String serverDns);

    void sendSwitchUnit();

    void changeKitchenScaleUnit(PPUnitType unitType);

    void enterBMDJModel();

    void startScan();

    void startWifiConfig();

    void sendDeleteWifiConfig();

    void sendInquiryWifiConfig();

    boolean isBluetoothReady();

    boolean isConnected();

    void disconnect();

    void exitBMDJModel();

    void deleteHistoryData();

    void disconnectForced();

    void sendResetDevice();

    void resetDriving();

    void sendWifiInfo();

    boolean isConnectedAndReady();

    void fetchHistoryData();

    void toZeroKitchenScale();

    /**
     * BleConnectManager calls onConnected on a connected status, calls onDisconnected on a
     * disconnected status only when a state listener is set, and calls onRetryStop from
     * stopRetryConfig.
     */
    interface ConnectCallback {
        void onConnected();

        void onDisconnected();

        void onRetryStop();
    }
}
