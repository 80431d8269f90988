/*
 * Receives each device a search parses, when ProtocalFilterImpl supplies this listener.
 */
package com.norveto.ppscale.business.ble.listener;

import com.norveto.ppscale.vo.PPDeviceModel;

public interface PPSearchDeviceInfoInterface {
    void onSearchDevice(PPDeviceModel deviceModel);
}
