package com.lorrorix.ehealth.retrofit.service

import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface UserService {

    @GET("/action/api/loginApi.jsp")
    fun mobileRegister(
        @Query("mobile") mobile: String, @Query("password") password: String,
        @Query("verify") verify: String, @Query("deviceToken") deviceToken: String, @Query("cCode") cCode: String,
        @Query("mobileType") mobileType: Int = 1,
        @Query("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Query("action") action: String = "mobileRegister"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun mobileLogin(
        @Query("mobile") mobile: String,
        @Query("password") password: String,
        @Query("deviceToken") deviceToken: String,
        @Query("mobileType") mobileType: Int = 1,
        @Query("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Query("action") action: String = "mobileLogin"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun thirdPartyLogin(
        @Query("uid") uid: String,
        @Query("type") type: Int,
        @Query("deviceToken") deviceToken: String = JPushInterface.getRegistrationID(Utils.getApp()),
        @Query("mobileType") mobileType: Int = 1,
        @Query("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Query("action") action: String = "thirdPartyLogin"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun getVerify(
        @Query("mobile") mobile: String,
        @Query("type") type: Int,
        @Query("action") action: String = "getVerify"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun updatePassword(
        @Query("mobile") mobile: String,
        @Query("password") password: String,
        @Query("verify") verify: String,
        @Query("action") action: String = "updatePassword"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun bindMobile(
        @Query("mobile") mobile: String,
        @Query("uid") uid: String,
        @Query("type") type: Int,
        @Query("verify") verify: String,
        @Query("deviceToken") deviceToken: String,
        @Query("mobileType") mobileType: Int = 1,
        @Query("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Query("action") action: String = "bindMobile"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun updateInfo(
        @Query("sex") sex: Int,
        @Query("height") height: Int,
        @Query("birth") birth: String,
        @Query("weight") weight: String,
        @Query("address") address: String,
        @Query("familyMobile") familyMobile: String,
        @Query("relName") relName: String,
        @Query("action") action: String = "updateInfo"
    ): Call<ApiGeneral>

    @GET("/action/api/loginApi.jsp")
    fun updateDiseaseInfo(
        @Query("ybType") ybType: Int,
        @Query("tnbDate") tnbDate: String,
        @Query("tnbType") tnbType: Int,
        @Query("tfDate") tfDate: String,
        @Query("gxzDate") gxzDate: String,
        @Query("gxyDate") gxyDate: String,
        @Query("action") action: String = "updateDiseaseInfo"
    ): Call<ApiGeneral>
}
