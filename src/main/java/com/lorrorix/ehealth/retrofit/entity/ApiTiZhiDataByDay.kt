/*
 * Holds one day's response: status flag, message, error code and a list of records. Only the
 * nested record class is Serializable, not the outer holder.
 */
package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

/**
 * des:体质数据实体类
 */
class ApiTiZhiDataByDay {

    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    var dataArray: List<DataArrayBean>? = null

    class DataArrayBean : Serializable {

        var dataId: Int = 0
        var recordTime: String? = null
        var recordType: Int = 0
        var relName: String? = null
        var sex: Int? = null
        var birth: String? = null
        var mobile: String? = null
        /**
         * Both value fields are declared non-null with an empty-string default rather than null.
         */
        var tizhivalue: String = ""
        var tizhongValue: String = ""
        var tizhongStatus: Int = 0
    }
}
