/*
 * Holds one day's response with status flag, error code, message and record list. Both classes are
 * Serializable.
 */
package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

/**
 * des: 血脂数据实体类
 */
class ApiXueZhiDataByDay : Serializable {

    var type: Boolean = false
    var errorCode: Int = 0
    var msg: String? = null
    var dataArray: List<DataArrayBean>? = null

    class DataArrayBean : Serializable {

        var dataId: Int = 0
        var recordTime: String? = null
        var recordType: Int = 0
        /**
         * Each of the four measures pairs a nullable String value with an Int status that defaults
         * to 0.
         */
        var tcValue: String? = null
        var tcStatus: Int = 0
        var tgValue: String? = null
        var tgStatus: Int = 0
        var hdlCValue: String? = null
        var hdlCStatus: Int = 0
        var ldlCValue: String? = null
        var ldlCStatus: Int = 0
        var relName: String? = null
        var sex: Int? = null
        var birth: String? = null
        var mobile: String? = null
    }
}
