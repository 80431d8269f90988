// Stand-in for Alipay's com.alipay.sdk.app.PayTask (payment SDK, not available here). There is no
// way to pay, so every order answers unpaid: resultStatus "4000" (order payment failed), never
// "9000" (paid), in the map form payV2 returns.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "订单支付失败");
        return result;
    }
}
