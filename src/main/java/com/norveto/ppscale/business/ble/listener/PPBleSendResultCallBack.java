/*
 * Called with the send state whenever a CommandSender command is not sent.
 */
package com.norveto.ppscale.business.ble.listener;

import com.norveto.ppscale.vo.PPScaleSendState;

public interface PPBleSendResultCallBack {
    void onResult(PPScaleSendState sendState);
}
