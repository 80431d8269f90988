/*
 * Mutable holder pairing a status flag, message and error code with a nested bean of three
 * Low/High integer pairs, all defaulting to zero.
 */
package com.lorrorix.ehealth.retrofit.entity

/** 类说明 ：数值预警设置bp*/
class ApiHealthWarningValueBP {

    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    var infoJson: InfoJsonBean? = null

    class InfoJsonBean {
        var xueYaGaoLow: Int = 0
        var xueYaGaoHigh: Int = 0
        var xueYaDiLow: Int = 0
        var xueYaDiHigh: Int = 0
        var xueYaXLLow: Int = 0
        var xueYaXLHigh: Int = 0
    }
}
