/*
 * Drives one BLE scale connection at a time through the library's BluetoothClient. connectDevice
 * opens the link and registers this object for status changes, and a successful GATT profile is
 * handed to GattServiceDispatcher together with this object. onServicesDiscovered subscribes to
 * notifications and feeds each value, on a single background thread, into the shared
 * ScaleDataAnalyzer. onWritableCharacteristic builds the CommandSender that the send methods need.
 * Status changes move currentDevice and report work states to the PPBleStateInterface and the
 * ConnectCallback. setBluetoothClient and setBleOptions must be called before connecting, because
 * most paths use both without null checks.
 */
package com.norveto.ppscale.business.ble.connect;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.norveto.ppscale.business.analysis.ScaleDataAnalyzer;
import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.command.CommandSender;
import com.norveto.ppscale.business.ble.listener.BleDataStateInterface;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.ble.listener.PPBleStateInterface;
import com.norveto.ppscale.business.device.DeviceManager;
import com.norveto.ppscale.business.device.PPDeviceType;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.business.state.PPBleWorkState;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;
import com.norveto.ppscale.vo.PPScaleSendState;
import com.norveto.ppscale.vo.PPUserModel;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleConnectManager extends BleConnectStatusListener implements
        BleConnectResponse, GattCharacteristicCallback, BleDataStateInterface {
    private BluetoothClient bluetoothClient;
    /**
     * The device the link belongs to; every send, notification and disconnect path checks it, and
     * a disconnect status clears it.
     */
    private PPDeviceModel currentDevice;
    private PPBleStateInterface stateInterface;
    private PPUserModel userModel;
    /**
     * Target of the attempt in progress; it is copied into currentDevice once the connected status
     * arrives.
     */
    private PPDeviceModel connectingDevice;
    /**
     * Built on characteristic discovery; until then, sends either report PP_DEVICE_NO_CONNECT or
     * do nothing.
     */
    private CommandSender writer;
    private PPBleSendResultCallBack sendResultCallBack;
    /**
     * Guards connectDevice against overlapping attempts. It is cleared by a finished or failed
     * GATT profile, most status changes, characteristic discovery, a connect to a device already
     * connected, or a disconnect request with no device.
     */
    public boolean isConnecting = false;
    BleOptions bleOptions;
    BleConnectDelegate.ConnectCallback connectCallback;
    private boolean unlocked = false;
    /**
     * A single thread, so notification values reach the analyzer one at a time and in arrival
     * order, off the Bluetooth callback thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by every connect: up to 5 retries for the connection and 5 for service discovery,
     * each with a 7000 ms timeout.
     */
    private final BleConnectOptions connectOptions = new BleConnectOptions.Builder()
            .setConnectRetry(5)
            .setConnectTimeout(7000)
            .setServiceDiscoverRetry(5)
            .setServiceDiscoverTimeout(7000)
            .build();
    /**
     * Recorded from the latest discovered writable or BMDJ characteristic.
     */
    UUID serviceUuid;
    UUID characteristicUuid;
    private ScaleDataAnalyzer scaleDataAnalyzer;

    /**
     * The analyzer is a process-wide singleton, so each manager that is constructed registers
     * itself on the same parser as its data state listener.
     */
    public BleConnectManager() {
        this.scaleDataAnalyzer = ScaleDataAnalyzer.getInstance();
        this.scaleDataAnalyzer.setDataStateInterface(this);
    }

    /**
     * True only when the client reports status 2 for this MAC; checkConnectStatus uses the same
     * test.
     */
    private boolean isDeviceConnected(String mac) {
        return bluetoothClient.getConnectStatus(mac) == 2;
    }

    /**
     * Disconnects by command over the writer rather than dropping the link. Before characteristic
     * discovery has built the writer, the link is dropped instead.
     */
    public void disconnectWifiDevice() {
        if (currentDevice == null) return;
        if (writer == null) {
            disConnectForced();
            return;
        }
        Logger.d("disconnect wifi device start");
        writer.getDataSender(true).disconnectDevice();
    }

    /**
     * A non-zero code ends the attempt without dispatching services. Either way, isConnecting is
     * cleared once the profile has been handled.
     */
    public void onGattProfile(int code, final BleGattProfile profile) {
        Logger.e("liyp_ code = " + code);
        if (code != 0) {
            isConnecting = false;
            return;
        }
        // The branch follows the device type in the options, while isBMDJModel also needs the
        // device's function type and the BMDJ feature flag.
        if (PPDeviceType.Scale.isBMDJScale(bleOptions.getDeviceType())) {
            GattServiceDispatcher.dispatchBmdjServices(profile, this);
        } else {
            GattServiceDispatcher.dispatchServices(profile, this);
        }
        isConnecting = false;
    }

    public void setBluetoothClient(BluetoothClient bluetoothClient) {
        this.bluetoothClient = bluetoothClient;
    }

    public void setBleOptions(BleOptions bleOptions) {
        this.bleOptions = bleOptions;
    }

    public void setConnectCallback(BleConnectDelegate.ConnectCallback cb) {
        this.connectCallback = cb;
    }

    /**
     * When the writer already exists it gets the new callback at once; otherwise
     * onWritableCharacteristic applies it when it builds the writer.
     */
    public void setSendResultCallBack(PPBleSendResultCallBack callBack) {
        this.sendResultCallBack = callBack;
        if (writer != null) {
            writer.setSendResultCallBack(sendResultCallBack);
        }
    }

    public void setStateInterface(PPBleStateInterface stateInterface) {
        this.stateInterface = stateInterface;
    }

    /**
     * With no current device, or none writable yet, the caller gets PP_DEVICE_NO_CONNECT instead
     * of a send.
     */
    public void sendUnitData(PPUnitType unitType) {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(false).sendUnitData(unitType);
        } else {
            if (sendResultCallBack != null) {
                sendResultCallBack.onResult(PPScaleSendState.PP_DEVICE_NO_CONNECT);
            }
        }
    }

    /**
     * Returns silently, leaving isConnecting untouched, for a device with an empty name or one
     * listed in DeviceListPureBroadCastScale.
     */
    public void connectDevice(final PPDeviceModel device, BleConnectDelegate.ConnectCallback callback) {
        if (device != null && (TextUtils.isEmpty(device.getDeviceName()) || DeviceManager.DeviceList.DeviceListPureBroadCastScale.contains(device.getDeviceName()))) {
            return;
        }

        Logger.d("isConnecting = " + isConnecting);
        // A second call while an attempt is running is dropped, not queued.
        if (isConnecting) {
            return;
        }
        isConnecting = true;
        // 状态回调：正在连接
        if (stateInterface != null) {
            // Posted to the main looper, so the Connecting report can arrive after the connect
            // call below has already started.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnecting, device);
                }
            });
        }

        Logger.d("连接状态 " + isDeviceConnected(device.getDeviceMac()));
        // If the MAC is already connected, nothing is sent, currentDevice stays as it was and the
        // attempt ends at once.
        if (!isDeviceConnected(device.getDeviceMac())) {
            // currentDevice is set before the link exists so that status and discovery callbacks
            // have a device to work on.
            this.currentDevice = device;
            this.connectingDevice = device;
            bluetoothClient.connect(device.getDeviceMac(), connectOptions, this);
            // Unregistering first keeps this listener registered once per MAC across repeated
            // attempts, so each status change is delivered once.
            bluetoothClient.unregisterConnectStatusListener(device.getDeviceMac(), this);
            bluetoothClient.registerConnectStatusListener(device.getDeviceMac(), this);
        } else {
            isConnecting = false;
        }
    }

    @Override
    public void onConnectStatusChanged(String mac, int status) {
        if (status == BluetoothClient.STATUS_CONNECTED) {
            // Takes the device from the attempt in progress and stops any running scan, because
            // the link is now in use.
            this.currentDevice = connectingDevice;
            if (connectCallback != null) {
                connectCallback.onConnected();
            }
            if (bluetoothClient != null) {
                bluetoothClient.stopSearch();
            }

            isConnecting = false;
            if (stateInterface != null) {
                Logger.d("connect device success");
                // The listener receives a fresh model holding only the MAC, the name and -1 as the
                // third argument, not the stored device.
                PPDeviceModel deviceModel = new PPDeviceModel(this.currentDevice.getDeviceMac(), this.currentDevice.getDeviceName(), -1);
                stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateConnected, deviceModel);
            }
        } else if (status == BluetoothClient.STATUS_DISCONNECTED) {
            // Both the Disconnected report and onDisconnected happen only when a state listener is
            // set, and this branch leaves isConnecting as it was.
            if (stateInterface != null) {
                if (currentDevice != null) {
                    Logger.d("disconnect device end status = " + status);
                    PPDeviceModel deviceModel = new PPDeviceModel(this.currentDevice.getDeviceMac(), this.currentDevice.getDeviceName(), -1);
                    stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateDisconnected, deviceModel);
                    this.currentDevice = null;
                }
                if (connectCallback != null) {
                    connectCallback.onDisconnected();
                }
            }
        } else {
            // Any other status ends the attempt and, when a device was set, is reported as
            // Disconnected.
            isConnecting = false;
            if (stateInterface != null) {
                Logger.d("disconnect device end status = " + status);
                if (currentDevice != null) {
                    PPDeviceModel deviceModel = new PPDeviceModel(this.currentDevice.getDeviceMac(), this.currentDevice.getDeviceName(), -1);
                    stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateDisconnected, deviceModel);
                    this.currentDevice = null;
                }
            }
        }
    }

    public void setUserModel(PPUserModel userModel) {
        this.userModel = userModel;
    }

    /**
     * Ignored until the writer exists; the same holds for setServerDns.
     */
    public void setServerIp(String serverIp) {
        if (writer != null) {
            writer.getConfigSender().setServerIp(serverIp);
        }
    }

    public void setServerDns(String serverDns) {
        if (writer != null) {
            writer.getConfigSender().setServerDns(serverDns);
        }
    }

    public void configWifi(String ssid, String password) {
        // Wi-Fi credentials go only to a current, writable CC-type device given a non-empty SSID;
        // anything else is answered with PP_DEVICE_ERROR.
        if (currentDevice != null && writer != null && currentDevice.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCC && !TextUtils.isEmpty(ssid)) {
            writer.configWifi(ssid, password);
        } else {
            if (sendResultCallBack != null) {
                sendResultCallBack.onResult(PPScaleSendState.PP_DEVICE_ERROR);
            }
        }
    }

    /**
     * Runs only while a device is current. Notifications are subscribed in every case, and in BMDJ
     * mode a writer is also built here and the BMDJ start command is sent at once.
     */
    @Override
    public void onServicesDiscovered(final UUID service, final UUID character) {
        if (currentDevice == null) {
            return;
        }

        isConnecting = false;
        bluetoothClient.notify(currentDevice.getDeviceMac(), service, character, new BleNotifyResponse() {

            @Override
            public void onNotify(UUID service, UUID character, final byte[] value) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A status change may have cleared currentDevice since the value came.
                        if (currentDevice == null) {
                            return;
                        }
                        Logger.d("connected  mac = " + currentDevice.getDeviceMac() + " value = " + ByteUtils.byteToString(value));
                        // Routing: BMDJ mode passes raw bytes to analysisBeacon, CC devices pass
                        // raw bytes to analysisData, and all others pass a hex string to
                        // analysisSearchData, which skips the checks in onSearchData.
                        if (isBMDJModel()) {
                            scaleDataAnalyzer.analysisBeacon(value);
                        } else {
                            if (currentDevice.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCC) {
                                scaleDataAnalyzer.analysisData(bleOptions, value, currentDevice);
                            } else {
                                String scaleData = ByteUtils.byteToString(value);
                                scaleDataAnalyzer.analysisSearchData(scaleData, currentDevice);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(int i) {
                Logger.d("reciveDataCode--------- " + i);

            }
        });

        // This writer carries no user model. Whichever of this method and onWritableCharacteristic
        // runs later leaves its writer in place.
        if (isBMDJModel()) {
            writer = new CommandSender.Builder().setDevice(currentDevice)
                    .setServiceUuid(service)
                    .setCharacteristicUuid(character)
                    .setBluetoothClient(bluetoothClient).setDeviceType(bleOptions.getDeviceType())
                    .build();
            this.serviceUuid = service;
            this.characteristicUuid = character;
            writer.getDataSender(false).startBMDJ();
        }
    }

    public void enterBMDJModel() {
        if (writer != null) writer.getDataSender(false).startBMDJ();
    }

    public void sendSwitchUnitAndHistory(PPUnitType unit) {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(false).sendSwitchUnitAndHistory(unit);
        } else {
            if (sendResultCallBack != null) {
                sendResultCallBack.onResult(PPScaleSendState.PP_DEVICE_NO_CONNECT);
            }
        }
    }

    public void sendSwitchUnit() {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(false).sendSwitchUnit();
        } else {
            if (sendResultCallBack != null) {
                sendResultCallBack.onResult(PPScaleSendState.PP_DEVICE_NO_CONNECT);
            }
        }
    }

    public void changeKitchenScaleUnit(PPUnitType unitType) {
        if (writer != null) {
            writer.getConfigSender().changeKitchenScaleUnit(unitType);
        }
    }

    @Override
    public void onNotifyCharacteristic(UUID service, UUID character) {

    }

    /**
     * Builds the writer with the user model and the current send callback, reports Writable, and
     * then lets the analyzer inspect the device.
     */
    @Override
    public void onWritableCharacteristic(UUID service, UUID character) {

        Logger.d("发现可写特征值 curentDevice " + (currentDevice == null ? " is null " : currentDevice.getDeviceMac()));
        // With no current device, for example after a disconnect, the discovery is ignored and no
        // writer is built.
        if (currentDevice == null) {
            return;
        }
        this.serviceUuid = service;
        this.characteristicUuid = character;
        isConnecting = false;
        writer = new CommandSender.Builder().setDevice(currentDevice)
                .setServiceUuid(service)
                .setCharacteristicUuid(character)
                .setBluetoothClient(bluetoothClient)
                .setUserModel(userModel).setDeviceType(bleOptions.getDeviceType())
                .build();
        writer.setSendResultCallBack(sendResultCallBack);
        if (stateInterface != null) {
            stateInterface.monitorBluetoothWorkState(PPBleWorkState.PPBleWorkStateWritable, currentDevice);
        }
        scaleDataAnalyzer.analysisDevice(currentDevice);
    }

    /**
     * Reads currentDevice without a null check, so callers must make sure a device is set. Both
     * conditions must hold: the device's function type is BMDJ and the options carry the BMDJ
     * feature flag.
     */
    public boolean isBMDJModel() {
        if (PPDeviceType.Scale.isBMDJScale(currentDevice.deviceFuncType) && bleOptions.getFeaturesFlag() == BleOptions.ScaleFeatures.FEATURES_BMDJ) {
            return true;
        }
        return false;
    }


    @Override
    public void onResponse(int code, BleGattProfile data) {
        onGattProfile(code, data);
    }

    /**
     * Without a connection nothing is sent and nothing is reported.
     */
    @Override
    public void deleteHistoryData() {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(false).deleteHistoryData();
        }
    }

    /**
     * Config-Wi-Fi names and types, the "Kitchen Scale" name and CC devices are disconnected by
     * command through disconnectWifiDevice; all other devices have the link dropped.
     */
    @Override
    public void disConnect() {
        if (currentDevice != null) {
            Logger.d("disconnect device start");
            if (DeviceManager.DeviceList.DeviceListBleConfigWifi.contains(currentDevice.getDeviceName()) || PPDeviceType.Scale.isConfigWifiScale(bleOptions.getDeviceType())
                    || currentDevice.getDeviceName().equals("Kitchen Scale") || currentDevice.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCC) {
                disconnectWifiDevice();
            } else {
                disConnectForced();
            }
        } else {
            isConnecting = false;
        }
    }

    /**
     * The drop runs 300 ms later on the main looper and checks currentDevice again, because a
     * status change may have cleared it in the meantime. isConnecting is reset here only when no
     * device is set.
     */
    @Override
    public void disConnectForced() {
        if (currentDevice != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentDevice != null) {
                        bluetoothClient.disconnect(currentDevice.getDeviceMac());
                    }
                }
            }, 300);
        } else {
            isConnecting = false;
        }
    }

    /**
     * Reads the characteristic only while a device is current, and the result is checked again
     * when it arrives.
     */
    @Override
    public void readBattery(UUID service, UUID character) {
        if (currentDevice != null) {

            bluetoothClient.read(currentDevice.getDeviceMac(), service, character, new BleReadResponse() {
                // The response code is not checked. Only values strictly between 0 and 100 are
                // stored and saved through the analyzer, so a reading of 0, 100 or more leaves the
                // battery level unchanged.
                public void onBatteryData(int code, byte[] data) {
                    if (currentDevice != null) {
                        String batteryRead = ByteUtils.byteToString(data);
                        Logger.d("batteryRead = " + batteryRead);
                        int battery = ByteUtil.hexToTen(batteryRead);
                        if (battery > 0 && battery < 100) {
                            currentDevice.setBatteryPower(battery);
                            scaleDataAnalyzer.saveDevice(currentDevice);
                        }
                    }
                }

                @Override
                public void onResponse(int i, byte[] o) {
                    onBatteryData(i, o);
                }
            });
        }
    }

    @Override
    public void stopRetryConfig() {
        if (connectCallback != null) {
            connectCallback.onRetryStop();
        }
    }

    /**
     * No connection is made here: the call only stores deviceFuncType as the device type in the
     * options, unless unlocked is set.
     */
    @Override
    public void connectDevice(int deviceFuncType) {
        if (unlocked) return;
        if (bleOptions != null) {
            bleOptions.setDeviceType(deviceFuncType);
        }
    }

    /**
     * False when the client or device is missing; otherwise true only for status 2 on the current
     * MAC.
     */
    public boolean checkConnectStatus() {
        if (bluetoothClient != null && currentDevice != null) {
            Logger.d(" address =  " + currentDevice.getDeviceMac() + "connect state " + bluetoothClient.getConnectStatus(currentDevice.getDeviceMac()));
            return bluetoothClient.getConnectStatus(currentDevice.getDeviceMac()) == 2;
        }
        return false;
    }

    /**
     * Sets the send callback on the data sender just before syncing; with no connection nothing
     * happens and no state is reported, unlike sendUnitData.
     */
    public void sendSyncTime() {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(false).setSendResultCallBack(sendResultCallBack).sendSyncTime();
        }
    }

    public void startWifiConfig() {
        if (currentDevice != null && writer != null) {
            writer.getDataSender(true).startWifiConfig();
        }
    }

    /**
     * This and the methods below go straight to the config sender once a writer exists, without
     * checking currentDevice.
     */
    public void sendDeleteWifiConfig() {
        if (writer != null) writer.getConfigSender().sendDeleteWifiConfig();
    }

    public void sendInquiryWifiConfig() {
        if (writer != null) writer.getConfigSender().sendInquiryWifiConfig();
    }

    public void sendResetDevice() {
        if (writer != null) writer.getConfigSender().sendResetDevice();
    }

    public void sendWifiInfo() {
        if (writer != null) writer.getConfigSender().sendWifiInfo();
    }
}
