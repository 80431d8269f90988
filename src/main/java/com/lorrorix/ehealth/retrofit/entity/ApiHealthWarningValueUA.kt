/*
 * Mutable holder of a status flag, message and error code; infoJson stays null until set, and its
 * bean holds two Low/High pairs.
 */
package com.lorrorix.ehealth.retrofit.entity

/** 类说明 ：数值预警设置ua*/
class ApiHealthWarningValueUA {

    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    var infoJson: InfoJsonBean? = null

    class InfoJsonBean {
        var niaoSuanManLow: Int = 0
        var niaoSuanManHigh: Int = 0
        var niaoSuanWomenLow: Int = 0
        var niaoSuanWomenHigh: Int = 0
    }
}
