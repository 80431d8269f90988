/*
 * Decodes scale capabilities from a code string and writes them onto a PPDeviceModel. parseCode
 * takes two two-character fields, characters 2–3 for model traits and 4–5 for units. Private
 * helpers look each field up in the static code lists and choose results by the model's
 * deviceType, so deviceType must be set before parseCode runs. CF gets the richest decoding and CE
 * and CB share a simpler one. CA and any other type keep unknown or zero results, except that
 * units are decoded for every type but CA. GattServiceDispatcher.needsDirectConnect later reads
 * the deviceFuncType and deviceCalcuteType written here.
 */
package com.norveto.ppscale.business.ble.connect2;

import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;

import java.util.Arrays;
import java.util.List;

public class ScaleCodeParser {
    /**
     * Each list answers one question, so a code may sit in several; "06" is in alternateCodes,
     * point01Codes, safeCodes, kgCodes and lbCodes. kgCodes and lbCodes are checked against the
     * unit field, and the rest against the distinguishing field.
     */
    static List<String> directCodes = Arrays.asList("01", "02", "20", "21", "40");
    static List<String> alternateCodes = Arrays.asList("03", "04", "05", "06", "07", "22", "23", "24", "25", "26", "27", "41");
    static List<String> point01Codes = Arrays.asList("01", "02", "03", "04", "05", "06", "07");
    static List<String> point005Codes = Arrays.asList("20", "21", "22", "23", "24", "25", "26", "27", "40", "41");
    static List<String> historyCodes = Arrays.asList("02", "04", "05", "07", "21", "23", "24", "26");
    static List<String> safeCodes = Arrays.asList("06", "07", "25", "26");
    static List<String> kgCodes = Arrays.asList("01", "02", "03", "04", "05", "06");
    static List<String> lbCodes = Arrays.asList("02", "04", "05", "06");
    
    /**
     * Adds the type value of each unit the code enables, so one result combines several units.
     * "06" gives KG + LB + Jin + STLB, "04" gives KG + LB + ST and "01" only KG. A code in no
     * list, such as "07", gives 0, and CA devices always get 0.
     */
    private static int calcUnitType(PPDeviceModel deviceModel, String code) {
        int deviceUnitType = 0;
        if (deviceModel.deviceType != PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
            if (kgCodes.contains(code)) {
                deviceUnitType += PPScaleDefine.PPDeviceUnitType.PPDeviceUnitTypeKG.getType();
            }
            if (lbCodes.contains(code)) {
                deviceUnitType += PPScaleDefine.PPDeviceUnitType.PPDeviceUnitTypeLB.getType();
            }
            if (code.equals("04")) {
                deviceUnitType += PPScaleDefine.PPDeviceUnitType.PPDeviceUnitTypeST.getType();
            }
            if (code.equals("03") || code.equals("06")) {
                deviceUnitType += PPScaleDefine.PPDeviceUnitType.PPDeviceUnitTypeJin.getType();
            }
            if (code.equals("05") || code.equals("06")) {
                deviceUnitType += PPScaleDefine.PPDeviceUnitType.PPDeviceUnitTypeSTLB.getType();
            }

        }
        return deviceUnitType;
    }

    public static void parseCode(String code, PPDeviceModel deviceModel) {
        // The code must be at least six characters long, or substring throws
        // StringIndexOutOfBoundsException. Characters 0–1 are not read.
        String distinguishCode = code.substring(2, 4);
        PPScaleDefine.PPDeviceCalcuteType deviceCalcuteType = calcCalculateType(deviceModel, distinguishCode);
        PPScaleDefine.PPDeviceAccuracyType deviceAccuracyType = calcAccuracyType(deviceModel, distinguishCode);
        PPScaleDefine.PPDevicePowerType devicePowerType = calcPowerType(deviceModel, distinguishCode);
        int deviceFuncType = calcFuncType(deviceModel, distinguishCode);
        String unitCode = code.substring(4, 6);
        int deviceUnitType = calcUnitType(deviceModel, unitCode);

        // The five capability fields are assigned together after every helper returns, so if
        // parsing throws, none of them has changed.
        deviceModel.deviceCalcuteType = deviceCalcuteType;
        deviceModel.deviceAccuracyType = deviceAccuracyType;
        deviceModel.devicePowerType = devicePowerType;
        deviceModel.deviceFuncType = deviceFuncType;
        deviceModel.deviceUnitType = deviceUnitType;
    }

    /**
     * For CF the result starts at Weight and adds HeartRate, History and Safe as the code allows.
     * "05" gives Weight + HeartRate + History, and "07" gives Weight + History + Safe. CE and CB
     * get Weight, plus History only for "02" or "21". Any other type gets 0.
     */
    private static int calcFuncType(PPDeviceModel deviceModel, String code) {
        int deviceFuncType = 0;
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF) {
            deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeWeight.getType();
            if (code.equals("05") || code.equals("24") || code.equals("27") || code.equals("41")) {
                deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHeartRate.getType();
            }
            if (historyCodes.contains(code)) {
                deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType();
            }
            if (safeCodes.contains(code)) {
                deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeSafe.getType();
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeWeight.getType();
            if (code.equals("02") || code.equals("21")) {
                deviceFuncType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType();
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
            // 暂不处理CA
        }
        return deviceFuncType;
    }

    /**
     * CF reports solar for "40" or "41" and battery for every other code, even unlisted ones. CE
     * and CB treat only "40" as solar, and other types stay Unknow.
     */
    private static PPScaleDefine.PPDevicePowerType calcPowerType(PPDeviceModel deviceModel, String code) {
        PPScaleDefine.PPDevicePowerType devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeUnknow;
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF) {
            if (code.equals("40") || code.equals("41")) {
                devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeSolar;
            } else {
                devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeBattery;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            if (code.equals("40")) {
                devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeSolar;
            } else {
                devicePowerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeBattery;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
            // 暂不处理CA
        }
        return devicePowerType;
    }

    /**
     * Codes outside the accuracy lists leave Unknow even for CF, CE and CB. For example, "22" is
     * Point005 on CF but Unknow on CE or CB.
     */
    private static PPScaleDefine.PPDeviceAccuracyType calcAccuracyType(PPDeviceModel deviceModel, String code) {
        PPScaleDefine.PPDeviceAccuracyType deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypeUnknow;
        
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF) {
            if (point01Codes.contains(code)) {
                deviceModel.setDeviceName(deviceModel.getDeviceName());
                deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01;
            } else if (point005Codes.contains(code)) {
                deviceModel.setDeviceName(deviceModel.getDeviceName());
                deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint005;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            if (code.equals("01") || code.equals("02")) {
                deviceModel.setDeviceName(deviceModel.getDeviceName());
                deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01;
            } else if (code.equals("20") || code.equals("21") || code.equals("40")) {
                deviceModel.setDeviceName(deviceModel.getDeviceName());
                deviceAccuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint005;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
            // 暂不处理CA
        }
        return deviceAccuracyType;
    }

    /**
     * CF codes split into the Direct and Alternate lists, and a CF code in neither, such as "08",
     * stays Unknow. CE and CB always get NeedNot whatever the code.
     */
    private static PPScaleDefine.PPDeviceCalcuteType calcCalculateType(PPDeviceModel deviceModel, String code) {
        PPScaleDefine.PPDeviceCalcuteType deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeUnknow;
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF) {
            if (directCodes.contains(code)) {
                deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeDirect;
            } else if (alternateCodes.contains(code)) {
                deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeAlternate;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            deviceCalcuteType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeNeedNot;
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
            // 暂不处理CA
        }
        return deviceCalcuteType;
    }
}
