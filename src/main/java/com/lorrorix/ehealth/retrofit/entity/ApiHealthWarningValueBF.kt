package com.lorrorix.ehealth.retrofit.entity

/**
 * @Description　血脂警戒值
 */
class ApiHealthWarningValueBF {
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
    /**
     * May be null, so check it even when type is true.
     */
    var infoJson: InfoJsonBean? = null

    /**
     * Each lipid measure (TC, TG, HDL-C, LDL-C) has a Low and High string bound, and any bound may
     * be null.
     */
    class InfoJsonBean {
        /**
         * 总胆固醇——min
        总胆固醇——max
        甘油三酯——min
        甘油三酯——max
        高密度脂蛋白——min
        高密度脂蛋白——max
        低密度脂蛋白——min
        低密度脂蛋白——max
         */
        var xueZhiTCLow: String? = null
        var xueZhiTCHigh: String? = null
        var xueZhiTGLow: String? = null
        var xueZhiTGHigh: String? = null
        var xueZhiHDLCLow: String? = null
        var xueZhiHDLCHigh: String? = null
        var xueZhiLDLCLow: String? = null
        var xueZhiLDLCHigh: String? = null
    }
}
