/*
 * Derives a scale model's capabilities (calculation mode, accuracy, power source, feature bits,
 * unit type and connection type) from its device type and its name's membership in DeviceManager's
 * device lists, and writes them into the model. DeviceModelParser calls resolveDeviceInfo for
 * version-2 advertisements after setting deviceType.
 */
package com.norveto.ppscale.business.ble.connect2;

import com.norveto.ppscale.business.device.DeviceManager;
import com.norveto.ppscale.util.DeviceUtil;
import com.norveto.ppscale.vo.PPDeviceModel;
import com.norveto.ppscale.vo.PPScaleDefine;

public class DeviceInfoResolver {

    /**
     * Direct only for names in the in-scale calculation list; every other name gives Unknow.
     */
    private static PPScaleDefine.PPDeviceConnectType getConnectType(PPDeviceModel deviceModel) {
        PPScaleDefine.PPDeviceConnectType connectType = PPScaleDefine.PPDeviceConnectType.PPDeviceConnectTypeUnknow;
        if (DeviceManager.DeviceList.DeviceListCalcuteInScale.contains(deviceModel.getDeviceName())) {
            connectType = PPScaleDefine.PPDeviceConnectType.PPDeviceConnectTypeDirect;
        }
        return connectType;
    }

    /**
     * The helpers are run before any field is written, because getFuncType reads the model's
     * current deviceFuncType, for example the history bit DeviceModelParser sets on "Health
     * Scale". That field is only overwritten afterwards.
     */
    public static void resolveDeviceInfo(String code, PPDeviceModel deviceModel) {
        PPScaleDefine.PPDeviceCalcuteType calculateType = getCalculateType(deviceModel);
        PPScaleDefine.PPDeviceAccuracyType accuracyType = getAccuracyType(deviceModel);
        PPScaleDefine.PPDevicePowerType powerType = getPowerType(deviceModel);
        int functionType = getFuncType(deviceModel);
        int unitType = getUnitType(deviceModel);
        PPScaleDefine.PPDeviceConnectType connectType = getConnectType(deviceModel);

        deviceModel.deviceConnectType = connectType;
        deviceModel.deviceCalcuteType = calculateType;
        deviceModel.deviceAccuracyType = accuracyType;
        deviceModel.devicePowerType = powerType;
        deviceModel.deviceFuncType = functionType;
        deviceModel.deviceUnitType = unitType;
    }

    /**
     * Returns 0 for every device type.
     */
    private static int getUnitType(PPDeviceModel deviceModel) {
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
        }
        return 0;
    }

    /**
     * Builds a feature bit set: CF and CC start at Weight and may add HeartRate, History and BMDJ
     * from name lists; CE and CB start at Weight and may add History; CA and others stay 0. A CF
     * name in both the heart-rate and BMDJ lists gives Weight + HeartRate + BMDJ.
     */
    private static int getFuncType(PPDeviceModel deviceModel) {
        int functionType = 0;
        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF || 
            deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCC) {
            functionType = PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeWeight.getType();
            if (DeviceManager.DeviceList.DeviceListHeartRate.contains(deviceModel.getDeviceName())) {
                functionType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHeartRate.getType();
            }

            // && binds tighter than ||, so History is added when the name is "Health Scale" with
            // the History bit already set, or when the name is in the history list.
            if ("Health Scale".equals(deviceModel.getDeviceName()) &&
                    (deviceModel.deviceFuncType & PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType())
                            == PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType() ||
                    DeviceManager.DeviceList.DeviceListHistory.contains(deviceModel.getDeviceName())) {
                functionType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType();
            }

            if (DeviceManager.DeviceList.DeviceListBMDJ.contains(deviceModel.getDeviceName())) {
                functionType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeBMDJ.getType();
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || 
                   deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            functionType = PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeWeight.getType();
            if (DeviceManager.DeviceList.DeviceListHistory.contains(deviceModel.getDeviceName())) {
                functionType += PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeHistory.getType();
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
        }
        return functionType;
    }

    /**
     * Battery only for names in the normal device list, otherwise Unknow.
     */
    private static PPScaleDefine.PPDevicePowerType getPowerType(PPDeviceModel deviceModel) {
        PPScaleDefine.PPDevicePowerType powerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeUnknow;
        if (DeviceManager.DeviceList.DeviceListNormal.contains(deviceModel.getDeviceName())) {
            powerType = PPScaleDefine.PPDevicePowerType.PPDevicePowerTypeBattery;
        }
        return powerType;
    }

    /**
     * Point01 unless the name is in DeviceUtil.Point2_Scale_List, which selects Point005.
     */
    private static PPScaleDefine.PPDeviceAccuracyType getAccuracyType(PPDeviceModel deviceModel) {
        PPScaleDefine.PPDeviceAccuracyType accuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint01;
        if (DeviceUtil.Point2_Scale_List.contains(deviceModel.getDeviceName())) {
            accuracyType = PPScaleDefine.PPDeviceAccuracyType.PPDeviceAccuracyTypePoint005;
        }
        return accuracyType;
    }

    /**
     * For CF the lists are checked in order in-scale, direct-current, pure-broadcast, and the
     * first match wins; CE and CB always give NeedNot; CA and other types give Unknow.
     */
    private static PPScaleDefine.PPDeviceCalcuteType getCalculateType(PPDeviceModel deviceModel) {
        PPScaleDefine.PPDeviceCalcuteType calculateType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeUnknow;

        if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCF) {
            if (DeviceManager.DeviceList.DeviceListCalcuteInScale.contains(deviceModel.getDeviceName())) {
                calculateType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeInScale;
            } else if (DeviceManager.DeviceList.DeviceListDirectCurrentScale.contains(deviceModel.getDeviceName())) {
                calculateType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeDirect;
            } else if (DeviceManager.DeviceList.DeviceListPureBroadCastScale.contains(deviceModel.getDeviceName())) {
                calculateType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeNeedNot;
            }
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCE || deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCB) {
            calculateType = PPScaleDefine.PPDeviceCalcuteType.PPDeviceCalcuteTypeNeedNot;
        } else if (deviceModel.deviceType == PPScaleDefine.PPDeviceType.PPDeviceTypeCA) {
        }

        return calculateType;
    }
}
