package com.lorrorix.ehealth.retrofit.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** 类说明 ：首页*/
@Parcelize
data class ApiIndex(
    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var lunboArray: MutableList<LunboArray>?,
    //首页广告图片
    var ad_pic: String?,
    //首页广告图片连接地址
    var ad_url: String?,
    var cName: String?,
    var hasMsg: Int?
) : Parcelable
