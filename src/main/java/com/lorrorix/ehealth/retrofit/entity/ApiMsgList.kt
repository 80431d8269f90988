/*
 * Mirrors a paged message-list response: status fields, an optional list of DataArray entries and
 * pageCount, all nullable, so any value can be absent.
 */
package com.lorrorix.ehealth.retrofit.entity

data class ApiMsgList(

    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var dataArray: List<DataArray>?,
    var pageCount: Int?){

    data class DataArray(
            var msgId: Int?,
            var title: String?,
            var subTitle: String?,
            var msgCode: Int?,
            var isRead: Int?,
            var smallPic: String?,
            var url: String?,
            var createTime: String?
    )
}
