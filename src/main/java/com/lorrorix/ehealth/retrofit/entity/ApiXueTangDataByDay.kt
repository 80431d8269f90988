/*
 * Holds one day's response with status flag, error code, message and a record list. Both the outer
 * and the nested record class implement Serializable.
 */
package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

/**
 * des: 血糖数据实体类
 */
class ApiXueTangDataByDay : Serializable {

    var type: Boolean = false
    var errorCode: Int = 0
    var msg: String? = null
    var dataArray: List<DataArrayBean>? = null

    class DataArrayBean : Serializable {

        var dataId: Int = 0
        var recordTime: String? = null
        var recordType: Int = 0
        var dataValue: String? = null
        var dataStatus: Int = 0
        var relName: String? = null
        /**
         * Unlike the other Int fields, which default to 0, sex is nullable, so an unset value
         * stays distinct from 0.
         */
        var sex: Int? = null
        var birth: String? = null
        var mobile: String? = null
        var timeType: Int = 0
    }
}
