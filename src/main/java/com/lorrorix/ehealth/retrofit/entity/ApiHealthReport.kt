/*
 * Models a health report response as nested nullable data classes. The outer status wraps
 * DataJson, a personal profile whose dataArray groups readings by itemType, and each group lists
 * its SubArray readings. Every level is nullable, so callers must null-check each one.
 */
package com.lorrorix.ehealth.retrofit.entity

/**
 * @Description 健康报告实体
 */
data class ApiHealthReport(
    var type: Boolean?,
    // msg	String	成功或失败的提示信息(如果错误返回)
    var msg: String?,
    // errorCode	Int	错误编码
    var errorCode: Int?,
    var dataJson: DataJson?
) {
    /**
     * Nested rather than inner, so it can be built without an enclosing ApiHealthReport instance.
     */
    data class DataJson(
        var relName: String?,
        var sex: Int?,
        var age: Int?,
        var height: Int?,
        var weight: Int?,
        var smallPic: String?,
        var dataArray: List<DataArray>?
    ) {
        data class DataArray(
            var itemType: Int?,
            var subArray: List<SubArray>?
        ) {
            /**
             * dataValue and normalValue are strings, so any numeric comparison needs parsing
             * first.
             */
            data class SubArray(
                var subName: String?,
                var dataValue: String?,
                var dataStatus: Int?,
                var normalValue: String?,
                var checkTime: String?

            )
        }
    }

}
