/*
 * Holds a status flag, an error code and a nullable menu whose bike value defaults to zero.
 */
package com.lorrorix.ehealth.retrofit.entity

/** 类说明 ：主页配置*/
class ApiHomeConfig {

    var type: Boolean = false
    var errorCode: Int = 0
    var menu: ConfigMenu? = null

    class ConfigMenu {
        var bike: Int = 0
    }
}
