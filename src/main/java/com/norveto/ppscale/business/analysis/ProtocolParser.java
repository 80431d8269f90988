package com.norveto.ppscale.business.analysis;

import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.listener.BleDataStateInterface;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.business.device.PPUnitType;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserModel;

/**
 * Reads a scale's frames, from its advertisement or its notifications. A "CF" frame is read as the
 * app's own client reads the Health Scale (BFBleNewClient): byte 9 = 00 marks a finished weighing,
 * the weight in hundredths of a kg is bytes 3-4 and the impedance bytes 5-7, little-endian. The
 * result goes to the app through the ProtocalFilterImpl it gave. The device given to
 * analysisDevice/saveDevice and the search's looping flag are kept, not needed by the frames.
 */
public class ProtocolParser {
    private BleDataStateInterface dataStateInterface;
    private ProtocalFilterImpl protocalFilter;
    private PPUserModel userModel;
    private PPDeviceModel connectedDevice;
    private boolean searchRetry;

    public void setDataStateInterface(BleDataStateInterface dataStateInterface) {
        this.dataStateInterface = dataStateInterface;
    }

    public void setProtocolFilter(ProtocalFilterImpl filter, PPUserModel userModel) {
        this.protocalFilter = filter;
        this.userModel = userModel;
    }

    /**
     * The device whose characteristics are now writable.
     */
    public void analysisDevice(PPDeviceModel deviceModel) {
        connectedDevice = deviceModel;
    }

    public void saveDevice(PPDeviceModel deviceModel) {
        connectedDevice = deviceModel;
    }

    /**
     * Set before each search: whether it is a repeated (looping) search.
     */
    public void setSearchRetry(boolean searchRetry) {
        this.searchRetry = searchRetry;
    }

    /**
     * BMDJ mode frames: their layout is not given in this SDK, so they are only logged.
     */
    public void analysisBeacon(byte[] data) {
        Logger.d("BMDJ data length " + (data == null ? 0 : data.length));
    }

    public void analysisData(BleOptions bleOptions, byte[] data, PPDeviceModel deviceModel) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b));
        analysisSearchData(hex.toString(), deviceModel);
    }

    /**
     * hex: the frame in uppercase hex. A CE or CF frame tells the connection layer that the scale
     * is there (with its function flags); a finished CF weighing goes to the app.
     */
    public void analysisSearchData(String hex, PPDeviceModel deviceModel) {
        if (hex == null || hex.length() < 20 || !(hex.startsWith("CF") || hex.startsWith("CE"))) return;
        if (dataStateInterface != null && deviceModel != null) {
            dataStateInterface.connectDevice(deviceModel.deviceFuncType);
        }
        if (!hex.startsWith("CF") || ByteUtil.hexToTen(hex.substring(18, 20)) != 0) return;
        int weight = ByteUtil.hexToTen(hex.substring(8, 10) + hex.substring(6, 8));
        int impedance = ByteUtil.hexToTen(hex.substring(14, 16) + hex.substring(12, 14) + hex.substring(10, 12));
        // An idle scale sends the same frame with nothing on it: no weighing.
        if (weight == 0) return;
        double weightKg = weight / 100.0;
        PPBodyFatModel bodyFat = null;
        if (userModel != null && impedance > 0) {
            bodyFat = new PPBodyFatModel(weightKg, impedance, userModel, deviceModel, PPUnitType.Unit_KG);
        }
        Logger.d("weight " + weightKg + " impedance " + impedance);
        if (protocalFilter != null) {
            protocalFilter.onWeightData(deviceModel, weightKg, impedance, bodyFat);
        }
    }
}
