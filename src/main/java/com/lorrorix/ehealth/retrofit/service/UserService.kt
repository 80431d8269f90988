/*
 * Declares Retrofit calls for account actions, all sent to the same loginApi.jsp path, where the
 * server operation is chosen by the action parameter that each method fills with a default string.
 * Register, login and password update send form-encoded POST bodies, and the other calls put every
 * value in the query string of a GET. Device fields default to mobileType 1 and the app's version
 * name, which is read each time a call is built, so callers usually pass only user data. Each
 * method returns an unexecuted Call<ApiGeneral> that the caller must enqueue or execute.
 */
package com.lorrorix.ehealth.retrofit.service

import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {

    /**
     * Registration sends the verify code and cCode along with the credentials, and the caller must
     * pass deviceToken explicitly, as with mobileLogin.
     */
    @FormUrlEncoded
    @POST("/action/api/loginApi.jsp")
    fun mobileRegister(
        @Field("mobile") mobile: String, @Field("password") password: String,
        @Field("verify") verify: String, @Field("deviceToken") deviceToken: String, @Field("cCode") cCode: String,
        @Field("mobileType") mobileType: Int = 1,
        @Field("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Field("action") action: String = "mobileRegister"
    ): Call<ApiGeneral>

    @FormUrlEncoded
    @POST("/action/api/loginApi.jsp")
    fun mobileLogin(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("deviceToken") deviceToken: String,
        @Field("mobileType") mobileType: Int = 1,
        @Field("versionCode") versionCode: String = AppUtils.getAppVersionName(),
        @Field("action") action: String = "mobileLogin"
    ): Call<ApiGeneral>

    /**
     * Unlike mobileLogin, deviceToken here defaults to the JPush registration ID for the
     * application context, which JPushInterface looks up each time the call is built.
     */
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

    @FormUrlEncoded
    @POST("/action/api/loginApi.jsp")
    fun updatePassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("verify") verify: String,
        @Field("action") action: String = "updatePassword"
    ): Call<ApiGeneral>

    /**
     * Takes the same uid and type pair as thirdPartyLogin, together with a mobile number and its
     * verify code.
     */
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

    /**
     * The profile fields go out as query parameters with no uid or token among them, and height is
     * an Int while weight is a String.
     */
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
