/*
 * Public entry point for the scale SDK. A Builder collects the context, options, listeners,
 * protocol filter, user model and address list, and the constructor hands that builder to a
 * BleController obtained from BleSearchManager. Every instance method then forwards to that
 * controller, so connecting, searching, Wi-Fi setup and device commands all run there. The static
 * helpers act on system Bluetooth and logging without an instance. Search timeouts are written to
 * a static field of BleSearchManager, so they outlive the call that sets them.
 */
package com.norveto.ppscale.business.ble;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.BluetoothUtils;
import com.norveto.ppscale.business.ble.connect2.BleController;
import com.norveto.ppscale.business.ble.connect2.BleSearchManager;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserModel;

import java.util.List;

public class PPScale {

    private Builder builder;
    public PPBleSendResultCallBack sendResultCallBack;
    private BleController searchDelegate;

    /**
     * Throws NullPointerException when the builder or its context is missing, so build() fails
     * before any controller is obtained.
     */
    private PPScale(Builder builder) {
        if (builder == null || builder.context == null) {
            throw new NullPointerException("context is null");
        }
        this.builder = builder;
        // setupScale receives the whole builder, which is how options, listeners, filter and
        // address list reach the search layer.
        searchDelegate = BleSearchManager.getInstance(builder.context);
        searchDelegate.setupScale(builder);
    }

    /**
     * 判断系统蓝牙是否已打开
     */
    public static boolean isBluetoothOpened() {
        return BluetoothUtils.isBluetoothEnabled();
    }

    /**
     * 主动尝试打开系统蓝牙
     */
    public static boolean openBluetooth() {
        return BluetoothUtils.openBluetooth();
    }

    /**
     * 是否打开Log
     */
    public static void setDebug(boolean debug) {
        // Global switch that turns both the SDK Logger and the Bluetooth library's log output on
        // or off for every instance.
        Logger.enabled = debug;
        BluetoothLog.setDebug(debug);
    }

    /**
     * 切换厨房秤的计量单位
     */
    public void changeKitchenScaleUnit(PPUnitType unitType) {
        searchDelegate.changeKitchenScaleUnit(unitType);
    }

    /**
     * 配网
     */
    public void configWifi(String ssid, String pwd) {
        searchDelegate.configWifi(ssid, pwd);
    }

    /**
     * 主动连接蓝牙
     */
    public void connectAddress(String macAddress) {
        // Only adds the MAC to the controller's address filter; whether and when a connection
        // follows is left to the controller.
        searchDelegate.addAddressFilter(macAddress);
    }

    /**
     * 手动连接设备，用户需要定制化连接设备时使用（单个连接）  用户传入设备
     */
    public void connectDevice(PPDeviceModel device) {
        searchDelegate.connectScale(device);
    }

    /**
     * 连接指定MAC地址的蓝牙设备
     */
    public void connectWithMacAddressList(List<String> scaleAddressList) {
        searchDelegate.startSearchByAddresses(scaleAddressList);
    }

    /**
     * 删除设备端历史数据
     */
    public void deleteHistoryData() {
        searchDelegate.deleteHistoryData();
    }

    /**
     * 主动断开设备连接
     */
    public void disConnect() {
        searchDelegate.disconnect();
    }

    /**
     * Entering BMDJ mode here starts a device search rather than calling a mode command, unlike
     * exitBMDJModel, which calls a dedicated exit method.
     */
    public void enterBMDJModel() {
        searchDelegate.searchDevices();
    }

    public void exitBMDJModel() {
        searchDelegate.exitBMDJModel();
    }

    /**
     * 获取设备端历史数据
     */
    public void fetchHistoryData() {
        searchDelegate.fetchHistoryData();
    }

    public BluetoothClient getBleClient() {
        return searchDelegate.getBluetoothClient();
    }

    public Builder getBuilder() {
        return builder;
    }

    /**
     * 当前是否连接
     */
    public boolean isConnected() {
        return searchDelegate.isConnected();
    }

    /**
     * 搜索周围设备（自定义连接设备时使用）
     */
    public void monitorSurroundDevice() {
        // Uses whatever searchTimeout is already stored on BleSearchManager.
        searchDelegate.searchAgain();
    }

    /**
     * 搜索周围设备（自定义连接设备时使用）
     */
    public void monitorSurroundDevice(int searchTimeout) {
        // The timeout is stored statically before the search restarts and stays set afterwards.
        BleSearchManager.searchTimeout = searchTimeout;
        searchDelegate.searchAgain();
    }

    /**
     * 已连接状态下删除配网信息
     */
    public void sendDeleteWifiConfig() {
        searchDelegate.sendDeleteWifiConfig();
    }

    /**
     * 查询设备配网信息
     */
    public void sendInquityWifiConfig() {
        searchDelegate.sendInquiryWifiConfig();
    }

    /**
     * 修改需要配网设备的服务器DNS
     */
    public void sendModifyServerDNS(String serverDns) {
        searchDelegate.setServerDns(serverDns);
    }

    /**
     * 设定需要配网设备的服务器ip
     */
    public void sendModifyServerIp(String serverIp) {
        searchDelegate.setServerIp(serverIp);
    }

    /**
     * 已连接状态下复位设备
     */
    public void sendResetDevice() {
        searchDelegate.sendResetDevice();
    }

    /**
     * 切换单位并同步历史数据
     */
    public void sendSwitchUnitAndHistoryData(PPUnitType unit) {
        searchDelegate.sendSwitchUnitAndHistory(unit);
    }

    /**
     * 同步Adore秤的时间
     */
    public void sendSyncTimeDataAdoreScale() {
        searchDelegate.sendSyncTime();
    }

    /**
     * 设定对应蓝牙秤单位
     */
    public void sendUnitDataScale(PPUnitType currentUnit) {
        searchDelegate.sendUnitData(currentUnit);
    }

    /**
     * A null builder is ignored. Only the controller receives the new builder; the builder field,
     * and so getBuilder, keeps the one given at construction.
     */
    public void setBuilder(Builder builder) {
        if (builder != null) {
            searchDelegate.setupScale(builder);
        }
    }

    public void setSendResultCallBack(PPBleSendResultCallBack resultCallBack) {
        searchDelegate.setSendResultCallBack(resultCallBack);
    }

    /**
     * The overloads default monitor to false. Those taking a timeout write it to
     * BleSearchManager.searchTimeout first, and all of them end in startSearchWithRetry.
     */
    public void startSearchBluetoothScaleWithMacAddressList() {
        startSearchBluetoothScaleWithMacAddressList(false);
    }

    public void startSearchBluetoothScaleWithMacAddressList(int searchTimeout) {
        startSearchBluetoothScaleWithMacAddressList(false, searchTimeout);
    }

    public void startSearchBluetoothScaleWithMacAddressList(boolean monitor) {
        searchDelegate.startSearchWithRetry(monitor);
    }

    public void startSearchBluetoothScaleWithMacAddressList(boolean monitor, int searchTimeOut) {
        BleSearchManager.searchTimeout = searchTimeOut;
        searchDelegate.startSearchWithRetry(monitor);
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        searchDelegate.stopSearch();
    }

    /**
     * 厨房秤归零
     */
    public void toZeroKitchenScale() {
        searchDelegate.toZeroKitchenScale();
    }

    /**
     * Mutable holder with public fields whose setters return the builder for chaining. Only the
     * context is required, and it is checked when build() runs the constructor.
     */
    public static class Builder {
        public List<String> addressList;
        public BleOptions bleOptions;
        public PPBleStateInterface bleStateInterface;
        public Context context;
        public ProtocalFilterImpl protocalFilterImpl;
        public PPUserModel userModel;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call creates a new PPScale, which sets up the controller again with this builder.
         */
        public PPScale build() {
            return new PPScale(this);
        }

        public Builder setBleOptions(BleOptions bleOptions) {
            this.bleOptions = bleOptions;
            return this;
        }

        public Builder setBleStateInterface(PPBleStateInterface bleStateInterface) {
            this.bleStateInterface = bleStateInterface;
            return this;
        }

        public Builder setDeviceList(List<String> addressList) {
            this.addressList = addressList;
            return this;
        }

        public Builder setProtocalFilterImpl(ProtocalFilterImpl protocalFilterImpl) {
            this.protocalFilterImpl = protocalFilterImpl;
            return this;
        }

        public Builder setUserModel(PPUserModel userModel) {
            this.userModel = userModel;
            return this;
        }
    }
}
