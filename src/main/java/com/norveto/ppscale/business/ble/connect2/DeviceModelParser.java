/*
 * Turns a scale's manufacturer advertisement bytes into a cached PPDeviceModel. The hex string's
 * length picks a layout, which yields the payload (outData), the battery level and the protocol
 * version. Version 2 takes the device type from the name and resolves capabilities by name lists.
 * Version 3 reads the type from the payload and hands it to ScaleCodeParser. The payload is left
 * in the static outData for the caller to read right after the call.
 */
package com.norveto.ppscale.business.ble.connect2;

import android.text.TextUtils;

import com.inuker.bluetooth.library.utils.ByteUtils;
import com.norveto.ppscale.business.device.DeviceManager;
import com.norveto.ppscale.util.ByteUtil;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;

import java.util.HashMap;
import java.util.Map;

public class DeviceModelParser {

    /**
     * Reset at the start of each parse, so after a rejected advertisement it can be empty or hold
     * a partial payload.
     */
    public static String outData = "";

    /**
     * Keyed by MAC, so repeated advertisements update one model object and fields such as
     * deviceFuncType carry over between them; entries are never removed in this class.
     */
    public static Map<String, PPDeviceModel> deviceModelCache = new HashMap<>();

    /**
     * The model is cached before parsing, so even an advertisement that returns null leaves its
     * MAC's model in the cache.
     */
    public static PPDeviceModel parseAdvertisement(byte[] manufacturerBytes, String deviceMac, String deviceName) {
        outData = "";

        PPDeviceModel deviceModel;
        if (deviceModelCache.containsKey(deviceMac)) {
            deviceModel = deviceModelCache.get(deviceMac);
        } else {
            deviceModel = new PPDeviceModel(deviceMac, deviceName);
            deviceModelCache.put(deviceMac, deviceModel);
        }

        String adv = ByteUtils.byteToString(manufacturerBytes);

        // Layouts by hex length: 38–39 takes the payload from index 16 (V2); 36–37 takes 12–34 as
        // the payload and 34 onward as the battery (V3); 34–35 takes from 12 (V2); 16–33 uses the
        // whole string (V2); under 16 is rejected. For example, 17 bytes give 34 characters, so
        // the payload is characters 12–33.
        if (adv.length() < 40) {
            if (adv.length() >= 38) {
                outData = adv.substring(16);
                deviceModel.setBatteryPower(-1);
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV2;
            } else if (adv.length() >= 36) {
                String batteryHex = adv.substring(34);
                outData = adv.substring(12, 34);
                deviceModel.setBatteryPower(ByteUtil.hexToTen(batteryHex));
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV3;
            } else if (adv.length() >= 34) {
                outData = adv.substring(12);
                deviceModel.setBatteryPower(-1);
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV2;
            } else if (adv.length() >= 16) {
                outData = adv;
                deviceModel.setBatteryPower(-1);
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV2;
            } else {
                return null;
            }
        } else if (!TextUtils.isEmpty(deviceName)) {
            if ("Health Scale".equals(deviceName)) {
                outData = adv.substring(12, 34);
                deviceModel.setBatteryPower(-1);
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV2;
                deviceModel.setDeviceFuncType(PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType());
            } else {
                String batteryHex = adv.substring(38, 40);
                outData = adv.substring(16, 38);
                deviceModel.setBatteryPower(ByteUtil.hexToTen(batteryHex));
                deviceModel.deviceProtocolType = PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV3;
            }
        } else {
            // 40 characters or more with no name match no layout and are rejected.
            return null;
        }

        // V2 gets its type from the name and its capabilities from name lists; V3 gets its type
        // from the payload's first two characters and its details from ScaleCodeParser.
        if (deviceModel.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV2) {
            deviceModel.deviceType = getDeviceTypeByName(deviceName);
            DeviceInfoResolver.resolveDeviceInfo(outData, deviceModel);
        } else if (deviceModel.deviceProtocolType == PPScaleDefine.PPDeviceProtocolType.PPDeviceProtocolTypeV3) {
            deviceModel.deviceType = getDeviceTypeFromCode(outData);
            ScaleCodeParser.parseCode(outData, deviceModel);
        } else {
            deviceModel.deviceType = PPScaleDefine.PPDeviceType.PPDeviceTypeUnknow;
        }

        // An unrecognized type rejects the advertisement, though outData keeps its value.
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeUnknow) {
            return null;
        }

        return deviceModel;
    }

    /**
     * Matches lowercase prefixes of the type code DeviceManager returns for the name, so the
     * comparison is case-sensitive.
     */
    private static PPScaleDefine.PPDeviceType getDeviceTypeByName(String deviceName) {
        String typeCode = DeviceManager.getScaleType(deviceName);
        if (typeCode.startsWith("cf")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCF;
        } else if (typeCode.startsWith("ce")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCE;
        } else if (typeCode.startsWith("ca")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCA;
        } else if (typeCode.startsWith("cb")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCB;
        } else if (typeCode.startsWith("cc")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCC;
        }
        return PPScaleDefine.PPDeviceType.PPDeviceTypeUnknow;
    }

    /**
     * Matches the payload's first two hex characters without regard to case, e.g. "CF01…" gives
     * CF.
     */
    private static PPScaleDefine.PPDeviceType getDeviceTypeFromCode(String code) {
        if (code.toLowerCase().startsWith("cf")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCF;
        } else if (code.toLowerCase().startsWith("ce")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCE;
        } else if (code.toLowerCase().startsWith("ca")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCA;
        } else if (code.toLowerCase().startsWith("cb")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCB;
        } else if (code.toLowerCase().startsWith("cc")) {
            return PPScaleDefine.PPDeviceType.PPDeviceTypeCC;
        }
        return PPScaleDefine.PPDeviceType.PPDeviceTypeUnknow;
    }
}
