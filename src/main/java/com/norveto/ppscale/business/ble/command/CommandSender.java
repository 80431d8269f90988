/*
 * Builds one sender for a connected scale and hands out two inner command groups that share its
 * state. The Builder writes straight into a single CommandSender, so build returns that same
 * object and later setter calls still change it. DataSender and ConfigSender are inner classes
 * that read the outer device, client and result callback, so whichever callback was set last,
 * through either setter, is the one every command reports to. DataSender.disconnectDevice is the
 * only call that reaches the Bluetooth client; every other command goes through notSent.
 */
package com.norveto.ppscale.business.ble.command;

import com.inuker.bluetooth.library.BluetoothClient;
import com.norveto.ppscale.business.ble.listener.PPBleSendResultCallBack;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleSendState;
import com.norveto.ppscale.vo.PPUserModel;

import java.util.UUID;

/**
 * Commands to a connected scale over its writable characteristic. The command frames (units,
 * time, history, Wi-Fi, BMDJ) are not given anywhere in this SDK, so no bytes are made up: such a
 * command is answered PP_DEVICE_ERROR. Disconnecting drops the link.
 */
public class CommandSender {
    private PPDeviceModel device;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private BluetoothClient client;
    private PPUserModel userModel;
    private int deviceType;
    private PPBleSendResultCallBack sendResultCallBack;
    /**
     * Each inner sender is created once per CommandSender, so getDataSender and getConfigSender
     * return the same instances on every call.
     */
    private final DataSender dataSender = new DataSender();
    private final ConfigSender configSender = new ConfigSender();

    public void setSendResultCallBack(PPBleSendResultCallBack callBack) {
        this.sendResultCallBack = callBack;
    }

    /**
     * With no callback set, a command that is not sent passes silently, with no report at all.
     */
    private void notSent() {
        if (sendResultCallBack != null) {
            sendResultCallBack.onResult(PPScaleSendState.PP_DEVICE_ERROR);
        }
    }

    public void configWifi(String ssid, String password) {
        notSent();
    }

    /**
     * withoutHistory: the flag its callers pass; the senders are the same either way.
     */
    public DataSender getDataSender(boolean withoutHistory) {
        return dataSender;
    }

    public ConfigSender getConfigSender() {
        return configSender;
    }

    public class DataSender {
        public void disconnectDevice() {
            // Needs both setBluetoothClient and setDevice to have been called on the builder; if
            // either was left unset this throws NullPointerException.
            client.disconnect(device.getDeviceMac());
        }

        public void sendUnitData(PPUnitType unitType) {
            notSent();
        }

        public void startBMDJ() {
            notSent();
        }

        public void sendSwitchUnitAndHistory(PPUnitType unitType) {
            notSent();
        }

        public void sendSwitchUnit() {
            notSent();
        }

        public void deleteHistoryData() {
            notSent();
        }

        public DataSender setSendResultCallBack(PPBleSendResultCallBack callBack) {
            // Writes the outer field, so it replaces the callback for the whole sender,
            // ConfigSender commands included, and returns this so a command can be chained after
            // it.
            sendResultCallBack = callBack;
            return this;
        }

        public void sendSyncTime() {
            notSent();
        }

        public void startWifiConfig() {
            notSent();
        }
    }

    public class ConfigSender {
        public void setServerIp(String serverIp) {
            notSent();
        }

        public void setServerDns(String dns) {
            notSent();
        }

        public void changeKitchenScaleUnit(PPUnitType unitType) {
            notSent();
        }

        public void sendDeleteWifiConfig() {
            notSent();
        }

        public void sendInquiryWifiConfig() {
            notSent();
        }

        public void sendResetDevice() {
            notSent();
        }

        public void sendWifiInfo() {
            notSent();
        }
    }

    public static class Builder {
        /**
         * build hands out this very object, so one Builder should make one sender; a setter called
         * after build changes the sender already returned.
         */
        private final CommandSender sender = new CommandSender();

        public Builder setDevice(PPDeviceModel device) {
            sender.device = device;
            return this;
        }

        public Builder setServiceUuid(UUID serviceUuid) {
            sender.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setCharacteristicUuid(UUID characteristicUuid) {
            sender.characteristicUuid = characteristicUuid;
            return this;
        }

        public Builder setBluetoothClient(BluetoothClient client) {
            sender.client = client;
            return this;
        }

        public Builder setUserModel(PPUserModel userModel) {
            sender.userModel = userModel;
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            sender.deviceType = deviceType;
            return this;
        }

        public CommandSender build() {
            return sender;
        }
    }
}
