package com.norveto.ppscale.business.ble.listener;

import com.norveto.ppscale.vo.PPBodyFatModel;
import com.norveto.ppscale.vo.PPDeviceModel;

/**
 * The one object through which the app gets the SDK's results: the app overrides what it needs
 * and hands it to PPScale.Builder.setProtocalFilterImpl.
 */
public class ProtocalFilterImpl {

    /**
     * A listener here makes searches started by monitorSurroundDevice report each parsed device
     * instead of analysing and connecting it.
     */
    public PPSearchDeviceInfoInterface getSearchDeviceInfoInterface() {
        return null;
    }

    /**
     * A finished weighing read from a scale frame: weight in kg, impedance (0 when the frame has
     * none), and the body fat when the builder had a user model and there is an impedance.
     */
    public void onWeightData(PPDeviceModel deviceModel, double weightKg, int impedance, PPBodyFatModel bodyFatModel) {
    }
}
