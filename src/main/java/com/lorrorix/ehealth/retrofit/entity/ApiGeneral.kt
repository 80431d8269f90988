package com.lorrorix.ehealth.retrofit.entity

class ApiGeneral {
    /**
     * type
     * boolean   操作是否成功，为true时表示操作成功，为false表示操作失败
     * userId
     * String   用户ID,如果需要保存用户登录信息，需要保存用户ID
     * isNew
     * int  是否是新用户
     * msg
     * String   操作失败返回的提示信息
     * errorCode
     * int  操作错误代码
     * other
     * Map<String,Object>   操作时需要的一些返回对象{key:value}
     */
    var type: Boolean = false
    /**
     * Defaults read as a failed call, with type false and errorCode -1, until the response sets
     * them.
     */
    var msg: String = "未知错误"
    var errorCode = -1
    var userId: String = ""
    var isNew: Int? = null
    var other: Map<String, Any>? = null
}
