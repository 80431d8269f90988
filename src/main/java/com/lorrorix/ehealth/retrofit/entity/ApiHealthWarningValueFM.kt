/*
 * Mutable holder of a status flag, message and error code; its nested bean carries two Low/High
 * integer pairs defaulting to zero.
 */
package com.lorrorix.ehealth.retrofit.entity

/** 类说明 ：数值预警设置fm*/
class ApiHealthWarningValueFM {

    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    var infoJson: InfoJsonBean? = null

    class InfoJsonBean {
        var tiZhiTiZhongLow: Int = 0
        var tiZhiTiZhongHigh: Int = 0
        var tiZhiTZLow: Int = 0
        var tiZhiTZHigh: Int = 0
    }
}
