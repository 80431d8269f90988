package com.lorrorix.ehealth.retrofit.entity

/**
 * @desc 广告轮播图片
 */
data class ApiLunbo(
    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var lunboArray: MutableList<LunboArray>?
)
