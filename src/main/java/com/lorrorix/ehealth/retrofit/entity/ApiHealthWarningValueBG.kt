package com.lorrorix.ehealth.retrofit.entity

/**
 * @Description　血糖警戒值
 */
class ApiHealthWarningValueBG {
    /**
     * type
     * boolean   为true时表示操作成功，为false表示操作失败
     * msg	String	成功或失败的提示信息(如果错误返回)
     * errorCode	int	错误编码
     * infoJson	JSON	警戒值
     */
    var type = false
    var msg: String? = null
    var errorCode = 0
    var infoJson: InfoJsonBean? = null

    /**
     * KF, CQ and CH follow the list below in order: fasting, before meal and after meal, each as a
     * min/max string pair.
     */
    class InfoJsonBean {
        /**
         * 空腹——min
        空腹——max
        餐前——min
        餐前——max
        餐后——min
        餐后——max
         */
        var xueTangKFLow: String? = null
        var xueTangKFHigh: String? = null
        var xueTangCQLow: String? = null
        var xueTangCQHigh: String? = null
        var xueTangCHLow: String? = null
        var xueTangCHHigh: String? = null
        /**
         * The SQ pair has no entry in the list above.
         */
        var xueTangSQLow: String? = null
        var xueTangSQHigh: String? = null
    }
}
