/*
 * Holds one response of a records query: a success flag, a message, an error code and a nullable
 * list of DataArrayBean records. Each record carries an id, personal fields, a record type, a
 * timestamp string, an integer value and a status. Neither class has logic, so callers check type
 * or errorCode before reading dataArray, which stays null unless something sets it.
 */
package com.lorrorix.ehealth.retrofit.entity

import java.io.Serializable

class ApiNiaoSuanDataByDay {
    /**
     * type : true
     * msg : 成功
     * errorCode : 0
     * dataArray : [{"dataId":12831,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-28 12:22:00","dataValue":6,"dataStatus":1,"sex":1},{"dataId":12788,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-19 00:00:00","dataValue":3,"dataStatus":1,"sex":1},{"dataId":12582,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-09 00:00:00","dataValue":6,"dataStatus":1,"sex":1},{"dataId":12240,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-08 17:00:00","dataValue":8,"dataStatus":0,"sex":1},{"dataId":12224,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-08 12:00:00","dataValue":7,"dataStatus":1,"sex":1},{"dataId":12212,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-04 17:00:00","dataValue":8,"dataStatus":0,"sex":1},{"dataId":12211,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-05 17:00:00","dataValue":8,"dataStatus":0,"sex":1},{"dataId":12210,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-08 12:00:00","dataValue":6,"dataStatus":0,"sex":1},{"dataId":12200,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-04 06:00:00","dataValue":7,"dataStatus":0,"sex":1},{"dataId":12190,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-03 17:00:00","dataValue":7,"dataStatus":0,"sex":1},{"dataId":12182,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-03 12:00:00","dataValue":6,"dataStatus":0,"sex":1},{"dataId":12171,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-03 00:00:00","dataValue":6,"dataStatus":0,"sex":1},{"dataId":12173,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-02 17:00:00","dataValue":7,"dataStatus":0,"sex":1},{"dataId":12170,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-02 12:00:00","dataValue":7,"dataStatus":0,"sex":1},{"dataId":12150,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-02 00:00:00","dataValue":8,"dataStatus":0,"sex":1},{"dataId":12153,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-01 17:00:00","dataValue":8,"dataStatus":0,"sex":1},{"dataId":12147,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-01 17:00:00","dataValue":6,"dataStatus":0,"sex":1},{"dataId":12143,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-01 12:00:00","dataValue":7,"dataStatus":1,"sex":1},{"dataId":12141,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-01 12:00:00","dataValue":3,"dataStatus":0,"sex":1},{"dataId":12133,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-12-01 00:00:00","dataValue":6,"dataStatus":1,"sex":1},{"dataId":12132,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-11-30 07:00:00","dataValue":7,"dataStatus":1,"sex":1},{"dataId":12062,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-11-29 12:00:00","dataValue":6,"dataStatus":1,"sex":1},{"dataId":3087,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-06-02 12:34:00","dataValue":0,"dataStatus":0,"sex":null},{"dataId":2937,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-06-01 12:39:00","dataValue":7,"dataStatus":1,"sex":null},{"dataId":2886,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-05-31 17:00:00","dataValue":5,"dataStatus":0,"sex":null},{"dataId":2885,"mobile":"","relName":"","birth":"1991-12-04","recordType":1,"recordTime":"2019-05-31 10:00:00","dataValue":5,"dataStatus":0,"sex":null}]
     */
    var type: Boolean = false
    var msg: String? = null
    /**
     * Defaults to 0, the same code the sample success response carries, so an unset code cannot be
     * told apart from success by this field alone.
     */
    var errorCode: Int = 0
    /**
     * Order is kept as received, and the sample is not strictly sorted by recordTime: the
     * 2019-12-04 17:00:00 record comes before the 2019-12-05 17:00:00 one. Sort the list yourself
     * if order matters.
     */
    var dataArray: List<DataArrayBean>? = null

    /**
     * Implements Serializable while the outer class does not, so single records can go through
     * Java serialization but the whole response cannot. Every field type here is itself
     * serializable.
     */
    class DataArrayBean : Serializable {
        /**
         * dataId : 12831
         * mobile :
         * relName :
         * birth : 1991-12-04
         * recordType : 1
         * recordTime : 2019-12-28 12:22:00
         * dataValue : 6
         * dataStatus : 1
         * sex : 1
         */
        var dataId: Int = 0
        var mobile: String? = null
        var relName: String? = null
        var birth: String? = null
        var recordType: Int = 0
        /**
         * Kept as text and never parsed here. Several records share a timestamp (two at 2019-12-01
         * 17:00:00), so only dataId can identify a record.
         */
        var recordTime: String? = null
        /**
         * Holds whole numbers only. The sample values run from 0 to 8.
         */
        var dataValue: Int = 0
        var dataStatus: Int = 0
        /**
         * This is the only nullable Int in the record, because the older sample records carry sex
         * as null. Callers must handle null, not just 0 and 1.
         */
        var sex: Int? = null
    }
}
