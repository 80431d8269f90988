/*
 * Holds one ProtocolParser for the whole process behind a lazily created singleton, and forwards
 * each data, device and listener call to it unchanged. Its own logic is onSearchData, which sends
 * a hex search string on to the parser only after a length, prefix and XOR checksum check.
 * analysisSearchData skips that check, so callers choose between the filtered and the unfiltered
 * path.
 */
package com.norveto.ppscale.business.analysis;

import com.norveto.ppscale.business.ble.BleOptions;
import com.norveto.ppscale.business.ble.listener.BleDataStateInterface;
import com.norveto.ppscale.business.ble.listener.ProtocalFilterImpl;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.util.Logger;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPUserModel;

public class ScaleDataAnalyzer {
    private static volatile ScaleDataAnalyzer instance;
    private final ProtocolParser protocolParser;
    private int unitType = 0xFF;

    private ScaleDataAnalyzer() {
        this.protocolParser = new ProtocolParser();
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads that both saw null from
     * each creating one.
     */
    public static ScaleDataAnalyzer getInstance() {
        if (instance == null) {
            synchronized (ScaleDataAnalyzer.class) {
                if (instance == null) {
                    instance = new ScaleDataAnalyzer();
                }
            }
        }
        return instance;
    }

    /**
     * The string must hold at least 22 characters and start with CE or CF. For example, a
     * 22-character string "CE" + 18 more characters + 2 checksum characters is split into a
     * payload of characters 0 to 19 and a checksum of characters 20 and 21, and anything past 22
     * is ignored. A null string throws at length().
     */
    private boolean isSearchDataValid(String rawData) {
        if (rawData.length() < 22) return false;
        if (!rawData.startsWith("CE") && !rawData.startsWith("CF")) return false;

        String payload = rawData.substring(0, 20);
        String checksum = rawData.substring(20, 22);

        if (!ByteUtil.isXorValue(payload, checksum)) return false;

        Logger.d("analysisSearchfinalData ------- " + rawData);
        return true;
    }


    // ========== 公共接口封装 ==========

    public void analysisData(BleOptions bleOptions, byte[] data, PPDeviceModel deviceModel) {
        protocolParser.analysisData(bleOptions, data, deviceModel);
    }

    public void setDataStateInterface(BleDataStateInterface dataStateInterface) {
        protocolParser.setDataStateInterface(dataStateInterface);
    }

    public void setProtocolFilter(ProtocalFilterImpl filter, PPUserModel userModel) {
        protocolParser.setProtocolFilter(filter, userModel);
    }

    public void analysisDevice(PPDeviceModel deviceModel) {
        protocolParser.analysisDevice(deviceModel);
    }

    public void analysisSearchData(String rawData, PPDeviceModel deviceModel) {
        protocolParser.analysisSearchData(rawData, deviceModel);
    }

    public void setSearchRetry(boolean searchRetry) {
        protocolParser.setSearchRetry(searchRetry);
    }

    public void analysisBeacon(byte[] data) {
        protocolParser.analysisBeacon(data);
    }

    public void saveDevice(PPDeviceModel deviceModel) {
        protocolParser.saveDevice(deviceModel);
    }

    /**
     * Validated entry point for search data; an invalid string is dropped with no callback.
     */
    public void onSearchData(String rawData, PPDeviceModel deviceModel) {
        if (!isSearchDataValid(rawData)) return;
        analysisSearchData(rawData, deviceModel);
    }
}
