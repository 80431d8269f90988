package com.norveto.ppscale.business.ble;

import java.util.List;

/**
 * The app's search options, handed to PPScale.Builder.setBleOptions.
 */
public class BleOptions {

    public static class ScaleFeatures {
        /**
         * Asks for BMDJ mode on scales that have it (PPDeviceFuncTypeBMDJ).
         */
        public static final int FEATURES_BMDJ = 1;
    }

    private int featuresFlag;
    private int searchTag;
    private int deviceType;
    private List<String> deviceListCustorm;

    public int getFeaturesFlag() {
        return featuresFlag;
    }

    /**
     * 1: connect to every connectable scale that is found.
     */
    public int getSearchTag() {
        return searchTag;
    }

    public void setSearchTag(int searchTag) {
        this.searchTag = searchTag;
    }

    /**
     * The PPDeviceFuncType flags of the scale being connected.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * When not empty, only scales of these names are taken.
     */
    public List<String> getDeviceListCustorm() {
        return deviceListCustorm;
    }
}
