package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

/**
 * 支付相关
 */
class ApiHYBridge {
    /**
     * 获得的数据类型
     */
    var bType = 0

    var data: Any? = null

    /**
     * Nested, not inner, so it holds no enclosing ApiHYBridge and serializes on its own.
     */
    class WechatOrder : Serializable {
        var appid: String = ""
        var noncestr: String = ""
        var package1: String = ""
        var partnerid: String = ""
        var prepayid: String = ""
        var sign: String = ""
        var timestamp: String = ""
    }

    inner class AlipayOrder {
        var orderStr: String? = null
    }
}
