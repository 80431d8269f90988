/*
 * Retrofit service declaring the HTTP calls behind the personal account area: profile, health
 * report, per-measurement standard ranges, feedback, check reminders and account removal. Retrofit
 * builds the implementation from these annotations, and each method only returns a Call, so
 * nothing is sent until the caller executes or enqueues it. Every path starts with "/", so
 * Retrofit resolves it against the host root of the configured base URL and ignores any path in
 * that URL. Except for the config and account removal calls, every method targets the same script
 * and the server tells them apart by the action value.
 */
package com.lorrorix.ehealth.retrofit.service

import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiHealthReport
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBF
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBG
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBP
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueFM
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueUA
import com.lorrorix.ehealth.retrofit.entity.ApiHomeConfig
import com.lorrorix.ehealth.retrofit.entity.ApiMyIndex
import com.lorrorix.ehealth.retrofit.entity.ApiMyInfo
import com.lorrorix.ehealth.retrofit.entity.ApiRemindList

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each method that has an action parameter sets its default to the server action name, so callers
 * leave it out. On GET methods the action goes into the query string, and on FormUrlEncoded POST
 * methods it goes into the form body. For example, getXueYaStandardValue() requests
 * /action/api/mineApi.jsp?action=getXueYaStandardValue. Passing a different action still parses
 * the reply as this method's declared response type. Each get method for standard values is paired
 * with an update method, and the update method posts one low/high pair per measured item. None of
 * those fields has a default, so every update call sends the full set. Int parameters are encoded
 * as their decimal text. Every update, feedback and reminder call parses its reply as ApiGeneral.
 */
interface ApiMineService {
    // 公共配置
    @GET("/action/api/config.jsp")
    fun getHomeConfig() :Call<ApiHomeConfig>

    // 用户
    // 获取我的个人资料
    @GET("/action/api/mineApi.jsp")
    fun getMyInfo(@Query("action") action: String = "getMyInfo") : Call<ApiMyInfo>

    /**
     * Calls the same path as getMyInfo and differs only in its action value, so getMyIndex()
     * becomes /action/api/mineApi.jsp?action=getMyIndex and its reply is parsed as ApiMyIndex
     * instead of ApiMyInfo.
     */
    @GET("/action/api/mineApi.jsp")
    fun getMyIndex(@Query("action") action: String = "getMyIndex") : Call<ApiMyIndex>

    // 获取我的健康报告
    @GET("/action/api/mineApi.jsp")
    fun getMyHealthReport(@Query("beginDate") beginDate: String,
                          @Query("endDate") endDate: String,
                          @Query("action") action: String = "getMyHealthReport"
    ) : Call<ApiHealthReport>

    // 修改密码
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updatePassword(@Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String, @Field("action") action: String = "updatePassword") : Call<ApiGeneral>
    // 更新个人信息
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updateMyInfo(@Field("sex") sex: Int,
                     @Field("relName") relName: String,
                     @Field("height") height: Int,
                     @Field("birth") birth: String,
                     @Field("weight") weight: String,
                     @Field("smallPic") smallPic: String,
                     @Field("address") address: String,
                     @Field("familyMobile") familyMobile: String,
                     @Field("ybType") ybType: Int,
                     @Field("tnbDate") tnbDate: String,
                     @Field("tnbType") tnbType: Int,
                     @Field("tfDate") tfDate: String,
                     @Field("gxzDate") gxzDate: String,
                     @Field("gxyDate") gxyDate: String,
                     @Field("cCode") cCode: String,
                     @Field("action") action: String = "updateMyInfo") : Call<ApiGeneral>

    // 获取血糖值参数
    @GET("/action/api/mineApi.jsp")
    fun getXueTangStandardValue(@Query("action") action: String = "getXueTangStandardValue") : Call<ApiHealthWarningValueBG>
    // 更新血糖值参数
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updateXueTangStandardValue(@Field("xueTangKFLow") xueTangKFLow: String,
                                   @Field("xueTangKFHigh") xueTangKFHigh: String,
                                   @Field("xueTangCQLow") xueTangCQLow: String,
                                   @Field("xueTangCQHigh") xueTangCQHigh: String,
                                   @Field("xueTangCHLow") xueTangCHLow: String,
                                   @Field("xueTangCHHigh") xueTangCHHigh: String,
                                   @Field("xueTangSQLow") xueTangSQLow: String,
                                   @Field("xueTangSQHigh") xueTangSQHigh: String,
                                   @Field("action") action: String = "updateXueTangStandardValue") : Call<ApiGeneral>
    // 获取血压值参数
    @GET("/action/api/mineApi.jsp")
    fun getXueYaStandardValue(@Query("action") action: String = "getXueYaStandardValue") : Call<ApiHealthWarningValueBP>
    // 更新血压值参数
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updateXueYaStandardValue(@Field("xueYaGaoLow") xueYaGaoLow: Int,
                                 @Field("xueYaGaoHigh") xueYaGaoHigh: Int,
                                 @Field("xueYaDiLow") xueYaDiLow: Int,
                                 @Field("xueYaDiHigh") xueYaDiHigh: Int,
                                 @Field("xueYaXLLow") xueYaXLLow: Int,
                                 @Field("xueYaXLHigh") xueYaXLHigh: Int,
                                 @Field("action") action: String = "updateXueYaStandardValue") : Call<ApiGeneral>

    // 获取血脂值参数
    @GET("/action/api/mineApi.jsp")
    fun getXueZhiStandardValue(@Query("action") action: String = "getXueZhiStandardValue") : Call<ApiHealthWarningValueBF>

    // 更新血脂值参数
    @FormUrlEncoded
    @POST("/action/api/mineApi.jsp")
    fun updateXueZhiStandardValue(@Field("xueZhiTCLow") xueZhiTCLow: String,
                                  @Field("xueZhiTCHigh") xueZhiTCHigh: String,
                                  @Field("xueZhiTGLow") xueZhiTGLow: String,
                                  @Field("xueZhiTGHigh") xueZhiTGHigh: String,
                                  @Field("xueZhiHDLCLow") xueZhiHDLCLow: String,
                                  @Field("xueZhiHDLCHigh") xueZhiHDLCHigh: String,
                                  @Field("xueZhiLDLCLow") xueZhiLDLCLow: String,
                                  @Field("xueZhiLDLCHigh") xueZhiLDLCHigh: String,
                                  @Field("action") action: String = "updateXueZhiStandardValue") : Call<ApiGeneral>
    // 获取尿酸值参数
    @GET("/action/api/mineApi.jsp")
    fun getNiaoSuanStandardValue(@Query("action") action: String = "getNiaoSuanStandardValue") : Call<ApiHealthWarningValueUA>
    // 更新尿酸值参数
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updateNiaoSuanStandardValue(@Field("niaoSuanManLow") niaoSuanManLow: Int,
                                    @Field("niaoSuanManHigh") niaoSuanManHigh: Int,
                                    @Field("niaoSuanWomenLow") niaoSuanWomenLow: Int,
                                    @Field("niaoSuanWomenHigh") niaoSuanWomenHigh: Int,
                                    @Field("action") action: String = "updateNiaoSuanStandardValue") : Call<ApiGeneral>
    // 获取体脂肪参数
    @GET("/action/api/mineApi.jsp")
    fun getTiZhiStandardValue(@Query("action") action: String = "getTiZhiStandardValue") : Call<ApiHealthWarningValueFM>
    // 更新体脂肪参数
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun updateTiZhiStandardValue(@Field("tiZhiTiZhongLow") tiZhiTiZhongLow: Int,
                                 @Field("tiZhiTiZhongHigh") tiZhiTiZhongHigh: Int,
                                 @Field("tiZhiTZLow") tiZhiTZLow: Int,
                                 @Field("tiZhiTZHigh") tiZhiTZHigh: Int,
                                 @Field("action") action: String = "updateTiZhiStandardValue") : Call<ApiGeneral>

    // 意见反馈
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun addFeedback(@Field("contacts") contacts: String, @Field("content") content: String, @Field("action") action: String="addFeedback") : Call<ApiGeneral>

    // 获取检测提醒列表
    @GET("/action/api/mineApi.jsp")
    fun getCheckRemindList(@Query("action") action: String="getCheckRemindList") : Call<ApiRemindList>
    // 设置检测提醒状态
    @GET("/action/api/mineApi.jsp")
    fun setRemindStatus(@Query("remindId") remindId: Int, @Query("remindStatus") remindStatus: Int, @Query("action") action: String = "setRemindStatus") : Call<ApiGeneral>
    // 添加检测提醒
    @FormUrlEncoded
    @Headers("Content-type:application/x-www-form-urlencoded;charset=UTF-8")
    @POST("/action/api/mineApi.jsp")
    fun addCheckRemind(@Field("remindTime") remindTime: String, @Field("remindType") remindType: String, @Field("remindLoop") remindLoop: String, @Field("mobile") mobile: String, @Field("remindId") remindId: Int, @Field("action") action: String = "addCheckRemind") : Call<ApiGeneral>
    // 删除检测提醒
    @GET("/action/api/mineApi.jsp")
    fun delCheckRemind(@Query("remindId") remindId: Int, @Query("action") action: String = "delCheckRemind") : Call<ApiGeneral>

    // 注销账号
    @GET("/action/api/del_account.jsp\n")
    fun getRevokedAccount(@Query("mobile") mobile: String) : Call<ApiGeneral>
}
