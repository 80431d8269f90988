/*
 * Reply for the encyclopedia category list: status, message, error code and the categories, each
 * an id and a name.
 */
package com.lorrorix.ehealth.retrofit.entity

//百科分类列表
data class ApiPediaClassList(
    var type: Boolean?,
    var msg: String?,
    var errorCode: Int?,
    var dataArray: List<DataArrayBean>?
) {
    data class DataArrayBean(
        var classId: Int,
        var className: String?
    )
}
