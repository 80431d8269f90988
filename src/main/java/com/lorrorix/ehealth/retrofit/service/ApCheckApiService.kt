/*
 * Declares the Retrofit calls for a single server path, /action/api/checkApi.jsp, where every
 * request picks its server operation through an action parameter that each method fills with its
 * own default. Adding records sends form-encoded POST bodies, while reads, deletes and message
 * calls put their values in the GET query. Each method returns an unexecuted Call, so nothing
 * reaches the network until the caller runs execute() or enqueue(). The base URL comes from
 * whichever Retrofit instance creates this service.
 */
package com.lorrorix.ehealth.retrofit.service

import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiIndex
import com.lorrorix.ehealth.retrofit.entity.ApiMsgList
import com.lorrorix.ehealth.retrofit.entity.ApiNiaoSuanDataByDay
import com.lorrorix.ehealth.retrofit.entity.ApiTiZhiDataByDay
import com.lorrorix.ehealth.retrofit.entity.ApiXueTangDataByDay
import com.lorrorix.ehealth.retrofit.entity.ApiXueYaDataByDay
import com.lorrorix.ehealth.retrofit.entity.ApiXueZhiDataByDay
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each path begins with a slash, so Retrofit resolves it against the base URL's host and drops any
 * path the base URL carries. Callers should leave every action argument at its default, since that
 * value alone chooses the server operation.
 */
interface ApCheckApiService {
    /**
     * Kotlin fills in omitted defaults before Retrofit builds the body. As a result, relName,
     * birth and mobile are sent as empty values and sex and dataId as 0 instead of being left out,
     * because Retrofit omits only null fields.
     */
    @FormUrlEncoded
    @POST("/action/api/checkApi.jsp")
    fun addNiaoSuanData(
            @Field("dataValue") dataValue: String,
            @Field("recordTime") recordTime: String,
            @Field("recordType") recordType: Int,
            @Field("relName") relName: String = "",
            @Field("sex") sex: Int = 0,
            @Field("birth") birth: String = "",
            @Field("mobile") mobile: String = "",
            @Field("dataId") dataId: Int = 0,
            @Field("action") action: String = "addNiaoSuanData"
    ): Call<GsonAddDataResult>

    /**
     * Both measurements are strings, so any number formatting is up to the caller.
     */
    @FormUrlEncoded
    @POST("/action/api/checkApi.jsp")
    fun addTiZhiData(
            @Field("tizhongValue") tizhongValue: String,
            @Field("tizhiValue") tizhiValue: String,
            @Field("recordTime") recordTime: String,
            @Field("recordType") recordType: Int,
            @Field("relName") relName: String = "",
            @Field("sex") sex: Int = 0,
            @Field("birth") birth: String = "",
            @Field("mobile") mobile: String = "",
            @Field("dataId") dataId: Int = 0,
            @Field("action") action: String = "addTiZhiData"
    ): Call<GsonAddDataResult>

    /**
     * Unlike addNiaoSuanData, this call has timeType before recordType. Both are Int, so a
     * positional swap still compiles; named arguments avoid it.
     */
    @FormUrlEncoded
    @POST("/action/api/checkApi.jsp")
    fun addXueTangData(
            @Field("dataValue") dataValue: String,
            @Field("recordTime") recordTime: String,
            @Field("timeType") timeType: Int,
            @Field("recordType") recordType: Int,
            @Field("relName") relName: String = "",
            @Field("sex") sex: Int = 0,
            @Field("birth") birth: String = "",
            @Field("mobile") mobile: String = "",
            @Field("dataId") dataId: Int = 0,
            @Field("action") action: String = "addXueTangData"
    ): Call<GsonAddDataResult>

    /**
     * The three readings share the Int type, so fractional values cannot be sent, and a mix-up
     * between them would not be caught at compile time.
     */
    @FormUrlEncoded
    @POST("/action/api/checkApi.jsp")
    fun addXueYaData(
            @Field("highValue") highValue: Int,
            @Field("lowValue") lowValue: Int,
            @Field("heartValue") heartValue: Int,
            @Field("recordTime") recordTime: String,
            @Field("recordType") recordType: Int,
            @Field("timeType") timeType: Int,
            @Field("relName") relName: String = "",
            @Field("sex") sex: Int = 0,
            @Field("birth") birth: String = "",
            @Field("mobile") mobile: String = "",
            @Field("dataId") dataId: Int = 0,
            @Field("action") action: String = "addXueYaData"
    ): Call<GsonAddDataResult>

    /**
     * The first seven parameters are required; the trailing profile fields keep the same defaults
     * as the other add calls.
     */
    @FormUrlEncoded
    @POST("/action/api/checkApi.jsp")
    fun addXueZhiData(
            @Field("tcValue") tcValue: String,
            @Field("tgValue") tgValue: String,
            @Field("hdlcValue") hdlcValue: String,
            @Field("ldlcValue") ldlcValue: String,
            @Field("deviceType") deviceType: Int,
            @Field("recordTime") recordTime: String,
            @Field("recordType") recordType: Int,
            @Field("relName") relName: String = "",
            @Field("sex") sex: Int = 0,
            @Field("birth") birth: String = "",
            @Field("mobile") mobile: String = "",
            @Field("dataId") dataId: Int = 0,
            @Field("action") action: String = "addXueZhiData"
    ): Call<GsonAddDataResult>

    /**
     * The date string is sent unchanged, so its format must already be what the server expects.
     */
    @GET("/action/api/checkApi.jsp")
    fun getNiaoSuanDataByDay(
        @Query("date") date: String,
        @Query("action") action: String = "getNiaoSuanDataByDay"
    ): Call<ApiNiaoSuanDataByDay>

    /**
     * This call returns the same type as the by-day query. beginDate and endDate are sent as
     * given, with no check that the start comes before the end.
     */
    @GET("/action/api/checkApi.jsp")
    fun getNiaoSuanDataByTime(
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("action") action: String = "getNiaoSuanDataByTime"
    ): Call<ApiNiaoSuanDataByDay>

    /**
     * Sends only the action with no message id, unlike delMsg and setRead, which each name one
     * message.
     */
    @GET("/action/api/checkApi.jsp")
    fun clearMsg(
        @Query("action") action: String = "clearMsg"
    ): Call<ApiGeneral>
    @GET("/action/api/checkApi.jsp")
    fun delMsg(@Query("msgId") msgId: Int, @Query("action") action: String = "delMsg"): Call<ApiGeneral>
    /**
     * Each delete call sends the record's dataId under the same name and differs only in its
     * action value. All of them return ApiGeneral.
     */
    @GET("/action/api/checkApi.jsp")
    fun delNiaoSuanData(
            @Query("dataId") dataId: Int,
            @Query("action") action: String = "delNiaoSuanData"
    ): Call<ApiGeneral>
    @GET("/action/api/checkApi.jsp")
    fun delTiZhiData(
            @Query("dataId") dataId: Int,
            @Query("action") action: String = "delTiZhiData"
    ): Call<ApiGeneral>
    @GET("/action/api/checkApi.jsp")
    fun delXueTangData(
            @Query("dataId") dataId: Int,
            @Query("action") action: String = "delXueTangData"
    ): Call<ApiGeneral>
    @GET("/action/api/checkApi.jsp")
    fun delXueYaData(
            @Query("dataId") dataId: Int,
            @Query("action") action: String = "delXueYaData"
    ): Call<ApiGeneral>
    @GET("/action/api/checkApi.jsp")
    fun delXueZhiData(
            @Query("dataId") dataId: Int,
            @Query("action") action: String = "delXueZhiData"
    ): Call<ApiGeneral>

    @GET("/action/api/checkApi.jsp")
    fun getIndex(@Query("action") action: String = "getIndex"): Call<ApiIndex>

    /**
     * pageNo is passed through as given; this code does not fix which number marks the first page.
     */
    @GET("/action/api/checkApi.jsp")
    fun getMsgList(
            @Query("pageNo") pageNo: Int,
            @Query("action") action: String = "getMsgList"
    ): Call<ApiMsgList>

    @GET("/action/api/checkApi.jsp")
    fun getTiZhiDataByDay(
        @Query("date") date: String,
        @Query("action") action: String = "getTiZhiDataByDay"
    ): Call<ApiTiZhiDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getTiZhiDataByTime(
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("action") action: String = "getTiZhiDataByTime"
    ): Call<ApiTiZhiDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getXueTangDataByDay(
        @Query("date") date: String,
        @Query("action") action: String = "getXueTangDataByDay"
    ): Call<ApiXueTangDataByDay>

    /**
     * The Kotlin name lacks By, but the action it sends is getXueTangDataByTime, the same pattern
     * as the other ByTime calls.
     */
    @GET("/action/api/checkApi.jsp")
    fun getXueTangDataTime(
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("action") action: String = "getXueTangDataByTime"
    ): Call<ApiXueTangDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getXueYaDataByDay(
        @Query("date") date: String,
        @Query("action") action: String = "getXueYaDataByDay"
    ): Call<ApiXueYaDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getXueYaDataByTime(
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("action") action: String = "getXueYaDataByTime"
    ): Call<ApiXueYaDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getXueZhiDataByDay(
        @Query("date") date: String,
        @Query("action") action: String = "getXueZhiDataByDay"
    ): Call<ApiXueZhiDataByDay>

    @GET("/action/api/checkApi.jsp")
    fun getXueZhiDataByTime(
            @Query("beginDate") beginDate: String,
            @Query("endDate") endDate: String,
            @Query("action") action: String = "getXueZhiDataByTime"
    ): Call<ApiXueZhiDataByDay>

    /**
     * Like delMsg, this call targets one message by msgId and returns ApiGeneral. Only the action
     * value tells the server to mark the message read instead of deleting it.
     */
    @GET("/action/api/checkApi.jsp")
    fun setRead(@Query("msgId") msgId: Int, @Query("action") action: String = "setRead"): Call<ApiGeneral>
}
