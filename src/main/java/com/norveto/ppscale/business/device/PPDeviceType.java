package com.norveto.ppscale.business.device;

import com.norveto.ppscale.vo.PPScaleDefine;

public class PPDeviceType {
    public static class Scale {
        /**
         * funcType: PPDeviceFuncType flags.
         */
        public static boolean isBMDJScale(int funcType) {
            int bmdj = PPScaleDefine.PPDeviceFuncType.PPDeviceFuncTypeBMDJ.getType();
            return (funcType & bmdj) == bmdj;
        }

        /**
         * No PPDeviceFuncType flag marks a Wi-Fi scale, so none is one by its flags; such scales
         * are known by name (DeviceManager.DeviceList.DeviceListBleConfigWifi).
         */
        public static boolean isConfigWifiScale(int funcType) {
            return false;
        }
    }
}
