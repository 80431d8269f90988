package com.lorrorix.ehealth.retrofit.service

import com.lorrorix.ehealth.retrofit.entity.ApiLunbo
import com.lorrorix.ehealth.retrofit.entity.ApiPediaClassList
import com.lorrorix.ehealth.retrofit.entity.ApiPediaNewsList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

// 百科相关
interface ApiPediaService {
    // 百科分类列表
    @GET("/action/api/pediaApi.jsp")
    fun getClassList(@Query("action") action: String="getClassList") : Call<ApiPediaClassList>

    // 百科内容列表
    @GET("/action/api/pediaApi.jsp")
    fun getNewsList(@Query("classId") classId: Int, @Query("action") action: String="getNewsList") : Call<ApiPediaNewsList>

    // 百科内容轮播图
    @GET("/action/api/pediaApi.jsp")
    fun getLunbo(@Query("action") action: String="getLunbo") : Call<ApiLunbo>
}
