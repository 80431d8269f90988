/*
 * Holds one day's response with status flag, message, error code and a list of records. Each
 * record carries high, low and heart values as Ints. Only the nested record class is Serializable.
 */
package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

/**
 * des: 血压数据实体类
 */
class ApiXueYaDataByDay {

    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    var dataArray: List<DataArrayBean>? = null

    class DataArrayBean : Serializable {

        var dataId: Int = 0
            /**
             * The private setter means code outside this class can read dataId but not assign it.
             */
            private set
        var recordTime: String? = null
        var recordType: Int = 0
        var highValue: Int = 0
        var lowValue: Int = 0
        var heartValue: Int = 0
        var dataStatus: Int = 0
        var relName: String? = null
        var sex: Int? = null
        var birth: String? = null
        var mobile: String? = null
        var timeType: Int = 0
    }
}
