package com.norveto.ppscale.business.device;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The scales this SDK knows by their advertised name. The app's own scale is "Health Scale", a CF
 * (weight and impedance) scale whose body fat the app computes; LFSmart Scale / LFAdv scales
 * announce their type in their advertisement and need no entry here.
 */
public class DeviceManager {

    private static final Map<String, String> SCALE_TYPES = Collections.singletonMap("Health Scale", "cf");

    /**
     * Lowercase type code ("cf", "ce", "ca", "cb", "cc"); empty for an unknown name.
     */
    public static String getScaleType(String deviceName) {
        String type = SCALE_TYPES.get(deviceName);
        return type == null ? "" : type;
    }

    public static class DeviceList {
        public static final List<String> DeviceListAll = Collections.unmodifiableList(new java.util.ArrayList<>(SCALE_TYPES.keySet()));
        public static final List<String> DeviceListPureBroadCastScale = Collections.emptyList();
        public static final List<String> DeviceListBleConfigWifi = Collections.emptyList();
        public static final List<String> DeviceListCalcuteInScale = Collections.emptyList();
        public static final List<String> DeviceListDirectCurrentScale = DeviceListAll;
        public static final List<String> DeviceListHeartRate = Collections.emptyList();
        public static final List<String> DeviceListHistory = Collections.emptyList();
        public static final List<String> DeviceListBMDJ = Collections.emptyList();
        public static final List<String> DeviceListNormal = Collections.emptyList();
    }
}
