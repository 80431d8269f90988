/*
 * Exposes one process-wide entry point for scale Bluetooth work and forwards nearly every call
 * unchanged to a single BleConnectManager it owns. Because every setter and command reaches that
 * same connector, settings made by any caller are shared by all callers. The only state kept here
 * is the driving flag. The two disconnect calls raise it, and connectDevice and resetDriving clear
 * it. Connection state is read back from the connector's isConnecting field and its
 * checkConnectStatus result.
 */
package com.norveto.ppscale.business.ble.connect;

import com.inuker.bluetooth.library.BluetoothClient;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserModel;

public class BleManager implements BleConnectDelegate {

    /**
     * Created once in the private constructor and never replaced, so the connector lives exactly
     * as long as the singleton.
     */
    private final BleConnectManager bleConnector;

    /**
     * Set true just before either disconnect call reaches the connector, and back to false by
     * connectDevice or resetDriving.
     */
    private boolean driving = false;

    private BleManager() {
        bleConnector = new BleConnectManager();
    }

    /**
     * volatile lets the double-checked locking below publish a fully constructed manager, so a
     * thread that sees a non-null reference never sees a half-built connector.
     */
    private static volatile BleManager instance;
    public static BleManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void changeKitchenScaleUnit(PPUnitType unit) {
        bleConnector.changeKitchenScaleUnit(unit);
    }

    @Override
    public void connectDevice(PPDeviceModel mDevice, ConnectCallback callback) {
        // A new connection clears the driving flag. The callback is both stored on the connector
        // and passed to its connect call.
        driving = false;
        bleConnector.setConnectCallback(callback);
        bleConnector.connectDevice(mDevice, callback);
    }

    @Override
    public void setUserModel(PPUserModel user) {
        bleConnector.setUserModel(user);
    }

    @Override
    public void setServerIp(String serverIp) {
        bleConnector.setServerIp(serverIp);
    }

    @Override
    public void setSearching(boolean mSearching) {
        bleConnector.isConnecting = false;
    }

    @Override
    public void sendUnitData(PPUnitType unitType) {
        bleConnector.sendUnitData(unitType);
    }

    @Override
    public void startWifiConfig() {
        bleConnector.startWifiConfig();
    }

    @Override
    public void sendSwitchUnitAndHistory(PPUnitType unit) {
        bleConnector.sendSwitchUnitAndHistory(unit);
    }

    @Override
    public void startScan() {
        bleConnector.enterBMDJModel();
    }

    @Override
    public void sendResetDevice() {
        bleConnector.sendResetDevice();
    }

    @Override
    public void resetDriving() {
        driving = false;
    }

    @Override
    public void disconnect() {
        driving = true;
        Logger.d("disConnect isDriving = " + driving);
        bleConnector.disConnect();
    }

    @Override
    public void disconnectForced() {
        driving = true;
        Logger.d("disConnectForced isDriving = " + driving);
        bleConnector.disConnectForced();
    }

    @Override
    public void configWifi(String ssid, String password) {
        bleConnector.configWifi(ssid, password);
    }

    @Override
    public void setBleOptions(BleOptions mBleOptions) {
        bleConnector.setBleOptions(mBleOptions);
    }

    @Override
    public void setServerDns(String serverDns) {
        bleConnector.setServerDns(serverDns);
    }

    @Override
    public void setBluetoothClient(BluetoothClient mClient) {
        bleConnector.setBluetoothClient(mClient);
    }

    @Override
    public void sendDeleteWifiConfig() {
        bleConnector.sendDeleteWifiConfig();
    }

    @Override
    public void sendInquiryWifiConfig() {
        bleConnector.sendInquiryWifiConfig();
    }

    @Override
    public void setStateInterface(PPBleStateInterface stateInterface) {
        bleConnector.setStateInterface(stateInterface);
    }

    @Override
    public void sendWifiInfo() {
        bleConnector.sendWifiInfo();
    }

    @Override
    public boolean isConnectedAndReady() {
        // True only when the connector's isConnecting field is set and checkConnectStatus also
        // reports a connection. isConnected below drops the first condition.
        return bleConnector.isConnecting && isBluetoothReady();
    }

    @Override
    public boolean isBluetoothReady() {
        return bleConnector.checkConnectStatus();
    }

    @Override
    public void setSendResultCallBack(PPBleSendResultCallBack sendResultCallBack) {
        bleConnector.setSendResultCallBack(sendResultCallBack);
    }

    @Override
    public void sendSwitchUnit() {
        bleConnector.sendSwitchUnit();
    }

    @Override
    public void disconnectWifiDevice() {
        bleConnector.disconnectWifiDevice();
    }

    @Override
    public void sendSyncTime() {
        bleConnector.sendSyncTime();
    }

    @Override
    public void enterBMDJModel() {
        bleConnector.enterBMDJModel();
    }

    /**
     * No command leaves BMDJ mode among the scale's senders, so nothing is sent.
     */
    @Override
    public void exitBMDJModel() {
    }

    @Override
    public boolean isConnected() {
        return isBluetoothReady();
    }

    /**
     * Fetching the history has no command among the scale's senders, so nothing is sent.
     */
    @Override
    public void fetchHistoryData() {
    }

    /**
     * Zeroing a kitchen scale has no command among the scale's senders, so nothing is sent.
     */
    @Override
    public void toZeroKitchenScale() {
    }

    /**
     * 删除所有历史记录
     */
    @Override
    public void deleteHistoryData() {
        bleConnector.deleteHistoryData();
    }
}
