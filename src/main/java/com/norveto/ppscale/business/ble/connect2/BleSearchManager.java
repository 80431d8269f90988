/*
 * Runs Bluetooth LE scans for scales and turns each matching advertisement into a PPDeviceModel.
 * It then either reports that model to a search listener or feeds it to ScaleDataAnalyzer and
 * connects through the BleConnectDelegate. Results arrive in onDeviceFounded and are filtered by
 * address, name and payload length on one background thread. They are parsed by DeviceModelParser
 * and routed in onDeviceParsed. The searching flag, set and cleared by the search callbacks, gates
 * result handling. The device commands (unit, time, history, Wi-Fi, reset) are forwarded to the
 * BleManager singleton, which shares this class's BluetoothClient.
 */
package com.norveto.ppscale.business.ble.connect2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.norveto.ppscale.business.analysis.ScaleDataAnalyzer;
import com.norveto.ppscale.business.analysis.BeaconParser;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.PPScale;
import com.norveto.ppscale.business.ble.connect.BleConnectDelegate;
import com.norveto.ppscale.business.ble.connect.BleManager;
import com.norveto.ppscale.business.ble.connect.GattServiceDispatcher;
import com.norveto.ppscale.business.ble.listener.BleDataStateInterface;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.ble.listener.PPSearchDeviceInfoInterface;
import com.norveto.ppscale.business.device.DeviceManager;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.business.state.PPBleSwitchState;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.util.BleUtil;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleSearchManager implements SearchResponse, BleController {

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, passed to createSearchRequest on each search; being
     * public static, a change affects every later search.
     */
    public static int searchTimeout = 5 * 60 * 1000;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private volatile static BleSearchManager instance;

    /**
     * When non-empty, results whose MAC is not in this list are dropped. It is replaced by
     * setupScale, startSearchByAddresses and addAddressFilter.
     */
    private List<String> addressList;

    private BleOptions bleOptions;

    private PPSearchDeviceInfoInterface searchDeviceInfoListener;
    private PPBleStateInterface bleStateListener;
    /**
     * Set by onSearchStarted and cleared by onSearchCanceled and onSearchStopped; results handled
     * while it is false are discarded.
     */
    private boolean searching = false;
    private BluetoothClient bluetoothClient;
    /**
     * True only after addAddressFilter; while set, a connectable device passing the address list
     * is connected automatically in onDeviceParsed. The other search and connect entry points
     * clear it.
     */
    public boolean addressFilterActive = false;
    /**
     * Cleared on connection and set again by the next onDeviceFounded, so it only holds back
     * results already queued on the executor before another result arrives.
     */
    private volatile boolean scanAllowed = true;

    /**
     * Recomputed for every parsed result as whether a non-empty address list is in force.
     */
    private boolean filterEnabled;


    /**
     * Passed to every connect attempt; a dropped connection starts a fresh non-looping search,
     * which also clears searchDeviceInfoListener.
     */
    BleConnectDelegate.ConnectCallback connectCallback = new BleConnectDelegate.ConnectCallback() {

        @Override
        public void onConnected() {
            scanAllowed = false;
        }

        @Override
        public void onRetryStop() {
        }

        @Override
        public void onDisconnected() {
            Logger.e("connect fail retry search");
            restartSearch(false);
        }
    };

    /**
     * Result parsing runs serially on this one thread, so the shared static
     * DeviceModelParser.outData read right after parseAdvertisement still belongs to that parse as
     * far as this class's calls go.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Below Android 5.0 (API 21) the time argument is ignored and a fixed 1000, 1000 LE request is
     * built; otherwise one LE search lasting time milliseconds is requested.
     */
    private SearchRequest createSearchRequest(int time) {
         SearchRequest request;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(1000, 1000)
                    .build();
        }else {
             request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(time)
                    .build();
        }

        return request;
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static BleSearchManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleSearchManager.class) {
                if (instance == null) {
                    instance = new BleSearchManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps this class and bleControl on the same BluetoothClient.
     */
    private void setBluetoothClient(BluetoothClient bluetoothClient) {
        this.bluetoothClient = bluetoothClient;
        bleControl.setBluetoothClient(bluetoothClient);
    }

    /**
     * Runs on the executor. With a search listener set, the device is only reported (on the main
     * thread) and never connected. Otherwise its data goes to the analyzer and the device may be
     * connected.
     */
    private void onDeviceParsed(String outData, PPDeviceModel deviceModel) {
        if (!scanAllowed) return;
        if (searchDeviceInfoListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because restartSearch can clear the listener between posting
                    // and running.
                    if (searchDeviceInfoListener != null){
                        searchDeviceInfoListener.onSearchDevice(deviceModel);
                    }
                }
            });

        } else {
            // Only payloads longer than 8 characters are handed to the analyzer, e.g. a
            // 16-character payload is, an empty one is not.
            if (outData.length() > 8) {
                dataManager.onSearchData(outData, deviceModel);
                registerDataCallbacks(deviceModel);
            }
            // Auto-connect through the address filter needs a connectable device, a non-empty list
            // and addressFilterActive; failing that, the dispatcher decides whether a direct
            // connection is needed.
            if (deviceModel.deviceConnectAbled && addressList != null && !addressList.isEmpty() && addressFilterActive){
                connectToDevice(deviceModel);
            } else if (GattServiceDispatcher.needsDirectConnect(deviceModel, bleOptions)) {
                connectToDevice(deviceModel);
            }
        }
    }

    private BleSearchManager(Context context) {
        initBluetoothClient(context);
    }


    /**
     * The application context keeps the singleton from holding on to an Activity.
     */
    private void initBluetoothClient(Context context) {


        bluetoothClient = new BluetoothClient(context.getApplicationContext());
        setBluetoothClient(bluetoothClient);
        bluetoothClient.registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {

                // On any Bluetooth on/off change the delegate's searching flag is cleared and the
                // new switch state reported, but only when a state listener has been set.
                if (bleStateListener != null) {
                    bleControl.setSearching(false);
                    bleStateListener.monitorBluetoothSwitchState(openOrClosed ? PPBleSwitchState.PPBleSwitchStateOn : PPBleSwitchState.PPBleSwitchStateOff);
                }
            }
        });
    }




    /**
     * Every call replaces the address list, options and listeners. A non-null search listener from
     * the protocol filter makes results reported only, not connected, until restartSearch clears
     * it.
     */
    @Override
    public void setupScale(PPScale.Builder builder) {
        addressList = builder.addressList;
        bleOptions = builder.bleOptions;
        searchDeviceInfoListener = builder.protocalFilterImpl.getSearchDeviceInfoInterface();
        bleStateListener = builder.bleStateInterface;
        bleControl.setStateInterface(bleStateListener);
        dataManager
                .setProtocolFilter(
                        builder.protocalFilterImpl,
                        builder.userModel
                );
        bleControl.setUserModel(builder.userModel);
    }

    @Override
    public void setSendResultCallBack(PPBleSendResultCallBack sendResultCallBack) {
        bleControl.setSendResultCallBack(sendResultCallBack);
    }

    @Override
    public void sendUnitData(PPUnitType unitType) {
        bleControl.sendUnitData(unitType);
    }

    /**
     * Clears addressFilterActive first; connects when the model is non-null, connectable and an
     * address list is set, or else when the dispatcher calls for a direct connection.
     */
    @Override
    public void connectScale(PPDeviceModel deviceModel) {
        addressFilterActive = false;
        if (deviceModel != null && deviceModel.deviceConnectAbled && addressList != null && !addressList.isEmpty()){
            connectToDevice(deviceModel);
        } else if (GattServiceDispatcher.needsDirectConnect(deviceModel, bleOptions)) {
            connectToDevice(deviceModel);
        }
    }

    @Override
    public void setServerIp(String serverIp) {
        bleControl.setServerIp(serverIp);
    }

    @Override
    public void configWifi(String ssid, String password) {
        bleControl.configWifi(ssid, password);
    }

    /**
     * Going through restartSearch drops the search listener, so results found by address take the
     * analyzer and connect path.
     */
    @Override
    public void startSearchByAddresses(List<String> macs) {
        addressList = macs;
        addressFilterActive = false;
        restartSearch(false);
    }

    @Override
    public void startSearchWithRetry(boolean loopSearch) {
        addressFilterActive = false;
        restartSearch(loopSearch);
    }

    @Override
    public void sendSyncTime() {
        bleControl.sendSyncTime();
    }

    @Override
    public void sendSwitchUnitAndHistory(PPUnitType unitType) {
        bleControl.sendSwitchUnitAndHistory(unitType);
    }

    @Override
    public void setServerDns(String serverDns) {
        bleControl.setServerDns(serverDns);
    }

    /**
     * Unlike restartSearch this keeps searchDeviceInfoListener, so results keep going to the
     * listener; with Bluetooth off it only asks to open it and does not search.
     */
    @Override
    public void searchAgain() {
        addressFilterActive = false;
        if (ensureBluetoothOpen()) {
            startSearch(false);
        }
    }

    @Override
    public void changeKitchenScaleUnit(PPUnitType unitType) {
        bleControl.changeKitchenScaleUnit(unitType);
    }

    /**
     * The list is replaced by this one address. A running scan is not restarted, because
     * onDeviceFounded reads addressList afresh for each result and picks up the new filter.
     */
    @Override
    public void addAddressFilter(String filterAddress) {
        this.addressList = new ArrayList<>();
        addressList.add(filterAddress);
        addressFilterActive = true;
        if (!searching) {
            restartSearch(false);
        }
    }


    /**
     * Clearing the search listener switches onDeviceParsed from reporting devices to the analyzer
     * and connect path.
     */
    private void restartSearch(boolean searchRetry) {
        searchDeviceInfoListener = null;
        if (ensureBluetoothOpen()) {

            startSearch(searchRetry);
        }
    }

    /**
     * The current options are pushed to the delegate before each connect attempt.
     */
    private void connectToDevice(PPDeviceModel deviceModel) {
        bleControl.setBleOptions(bleOptions);
        bleControl.connectDevice(deviceModel, connectCallback);
    }

    private BleConnectDelegate bleControl;
    private ScaleDataAnalyzer dataManager;

    {
        // The instance initializer runs before the constructor body, so bleControl exists when
        // initBluetoothClient calls setBluetoothClient.
        dataManager = ScaleDataAnalyzer.getInstance();
        bleControl = BleManager.getInstance();
    }

    /**
     * Each call replaces the analyzer's single callback with one bound to this deviceModel, so
     * later callbacks refer to the most recently registered device.
     */
    private void registerDataCallbacks(PPDeviceModel deviceModel) {
        dataManager.setDataStateInterface(new BleDataStateInterface() {
            @Override
            public void connectDevice(int option) {
                if (deviceModel != null) {
                    Logger.d("start connect device mac = " + deviceModel.getDeviceMac() + " deviceType = " + option);
                }

                // The device type chosen by the analyzer is stored in bleOptions, which
                // connectToDevice passes to the delegate.
                bleOptions.setDeviceType(option);
                if (bleStateListener != null) {
                    if (!bleControl.isConnected()) {
                        bleStateListener.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnectable, deviceModel);
                    } else {
                        Logger.d("device mac = " + deviceModel.getDeviceMac() + " 已连接");
                    }
                }
            }

            @Override
            public void disConnectForced() {
                bleControl.disconnectForced();
            }

            @Override
            public void disConnect() {
                bleControl.disconnect();
            }

            @Override
            public void stopRetryConfig() {
            }


            @Override
            public void deleteHistoryData() {
                bleControl.deleteHistoryData();
            }
        });
    }

    /**
     * The searching state is reported before the scan starts. When the delegate reports ready (the
     * logs treat this as connected), the link is force-closed and the search is delayed 1500 ms on
     * the main thread.
     */
    private void startSearch(boolean searchRetry) {
        onSearchStarted();
        if (!bleControl.isBluetoothReady()) {
            Logger.e("ppScale_ Device is not connected About to search");
            // The loop flag reaches the analyzer before the scan so results are handled with the
            // right retry setting.
            dataManager.setSearchRetry(searchRetry);
            bluetoothClient.search(createSearchRequest(searchTimeout), this);
        } else {
            Logger.e("ppScale_ Device is connected About to disconnect");
            bleControl.disconnectForced();
            // Give the forced disconnect time to finish before searching again
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataManager.setSearchRetry(searchRetry);
                    bluetoothClient.search(createSearchRequest(searchTimeout), BleSearchManager.this);
                }
            }, 1500);
        }
    }

    /**
     * Returns true only when Bluetooth is already on. Otherwise it requests opening and returns
     * false, so callers skip the search; a null client also gives false.
     */
    private boolean ensureBluetoothOpen() {
        if (bluetoothClient != null) {
            if (bluetoothClient.isBluetoothOpened()) {
                return true;
            } else {
                bluetoothClient.openBluetooth();
            }
        }
        return false;
    }

    @Override
    public void searchDevices() {
        restartSearch(false);
    }

    /**
     * Stops the library scan and clears the delegate's searching flag; this class's own searching
     * flag changes only through the search callbacks.
     */
    @Override
    public void stopSearch() {
        getBluetoothClient().stopSearch();
        bleControl.setSearching(false);
    }

    @Override
    public BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }

    @Override
    public void sendDeleteWifiConfig() {
        bleControl.sendDeleteWifiConfig();
    }

    @Override
    public void sendInquiryWifiConfig() {
        bleControl.sendInquiryWifiConfig();
    }

    @Override
    public void sendResetDevice() {
        bleControl.sendResetDevice();
    }

    @Override
    public boolean isConnected() {
        return bleControl.isConnected();
    }

    @Override
    public void disconnect() {
        Logger.d("disConnect");
        bleControl.disconnect();
    }

    @Override
    public void exitBMDJModel() {
        bleControl.exitBMDJModel();

    }

    @Override
    public void fetchHistoryData() {

        bleControl.fetchHistoryData();
    }

    @Override
    public void deleteHistoryData() {
        bleControl.deleteHistoryData();
    }

    @Override
    public void toZeroKitchenScale() {
        bleControl.toZeroKitchenScale();
    }


    /**
     * Called by the library for each scan result. scanAllowed is set here, on the callback thread,
     * before the work is queued.
     */
    @Override
    public void onDeviceFounded(SearchResult searchResult) {
        scanAllowed = true;
        if (searchResult == null) {
            return;
        }


        executor.execute(new Runnable() {
            @Override
            public void run() {


                Logger.d("bind searchResult deviceName 111 = " + searchResult.getName() + " deviceMac = " + searchResult.getAddress() + " byte = " + ByteUtils.byteToString(searchResult.scanRecord));

                // Early address filter so unlisted devices are not parsed at all.
                if (addressList != null && !addressList.isEmpty() && !addressList.contains(searchResult.getAddress())) {
                    return;
                }

                // Drops results queued before the search was stopped or canceled.
                if (!searching) {
                    return;
                }

                // Fall back to the name in the advertised data when the device reports none
                String deviceName = searchResult.getName();
                // A literal "NULL" name is treated like a missing one, and the advertised name is
                // used instead.
                if (TextUtils.isEmpty(deviceName) || deviceName.equals("NULL")){
                    BleServiceInfo serviceInfo = BleUtil.parseAdertisedData(searchResult.scanRecord);
                    if (serviceInfo != null){
                        deviceName = serviceInfo.getName();
                    }
                }

                if (TextUtils.isEmpty(deviceName)){
                    return;
                }

                boolean isLFSmartScale = deviceName.equals("LFSmart Scale");
                boolean isLFAdv = deviceName.equals("LFAdv");
                // Only names in the full device list, or the two exact names above, are parsed
                // further.
                if (DeviceManager.DeviceList.DeviceListAll.contains(deviceName) || isLFSmartScale || isLFAdv){

                    BeaconParser.BeaconResult beaconResult = BeaconParser.parseBeacon(searchResult.scanRecord);
                    // The manufacturer payload extracted from the raw scan record.
                    byte[] manufacturerBytes = beaconResult.data;

                    // Only the supported advertisement payload lengths are parsed
                    if (manufacturerBytes.length != 19 &&
                            manufacturerBytes.length != 17 &&
                            manufacturerBytes.length != 8 &&
                            manufacturerBytes.length != 20){
                        return;
                    }

                    // Two hex characters per byte, so 8, 17, 19 and 20 bytes become 16, 34, 38 and
                    // 40 characters, which select the layouts in parseAdvertisement.
                    PPDeviceModel deviceModel = DeviceModelParser.parseAdvertisement(manufacturerBytes, searchResult.getAddress(), deviceName);
                    String outData = DeviceModelParser.outData;

                    if (deviceModel == null){
                        return;
                    }

                    // Connectable when the beacon matched, or when the name is not in the
                    // pure-broadcast list.
                    deviceModel.deviceConnectAbled = beaconResult.isMatched || (!DeviceManager.DeviceList.DeviceListPureBroadCastScale.contains(deviceName));

                    filterEnabled = (addressList != null && !addressList.isEmpty());


                    Logger.d("outData = " + outData);

                    if (!filterEnabled){
                        Logger.d("bind searchResult  deviceName = " + deviceName + " deviceAdress = " + searchResult.getAddress() + " byte = " + ByteUtils.byteToString(searchResult.scanRecord));

                        // Without an address filter, a non-empty custom name list in the options
                        // further restricts which devices pass.
                        if (bleOptions != null){
                            List<String> itemList = bleOptions.getDeviceListCustorm();
                            if (itemList != null && !itemList.isEmpty()){
                                if (!itemList.contains(deviceName)){
                                    return;
                                }
                            }
                        }
                    }else {
                        // With a filter, the MAC must be in the list.
                        if (!addressList.contains(searchResult.getAddress())){
                            return;
                        }
                    }
                    onDeviceParsed(outData, deviceModel);
                }
            }
        });

    }



    @Override
    public void onSearchCanceled() {
        // A canceled search is reported as canceled with no device.
        searching = false;

        if (bleStateListener != null) {
            bleStateListener.monitorBluetoothWorkState(PPBleWorkState.PPBleStateSearchCanceled, null);
        }
    }

    @Override
    public void onSearchStarted() {
        searching = true;
        if (bleStateListener != null) {
            bleStateListener.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateSearching, null);
        }
    }

    /**
     * A search that ends on its own is reported as a search timeout.
     */
    @Override
    public void onSearchStopped() {
        searching = false;
        if (bleStateListener != null) {
            bleStateListener.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkSearchTimeOut, null);
        }
    }


}
