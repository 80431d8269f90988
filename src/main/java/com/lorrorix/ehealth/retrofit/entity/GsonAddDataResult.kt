package com.lorrorix.ehealth.retrofit.entity

/**
 * des:添加数据成功后返回的数据
 */
data class GsonAddDataResult(var type: Boolean?,var msg: String?,var errorCode: Int?,var url: String?)
