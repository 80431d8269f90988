/*
 * Reply for the encyclopedia article list: status, message and error code.
 */
package com.lorrorix.ehealth.retrofit.entity

//百科内容列表
data class ApiPediaNewsList(
    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var dataArray: List<DataArrayBean>?
) {
    /**
     * One article: title, creation time, read count, thumbnail and detail page URL.
     */
    data class DataArrayBean(
        var title: String?,
        var createTime: String?,
        var readNum: Int?,
        var smallPic: String?,
        var detailsUrl: String?
    )
}
