package com.lorrorix.ehealth.retrofit.entity

class ApiMyIndex {
    /**
     * type : true
     * msg : 成功
     * errorCode : 0
     * infoJson : {"smallPic":"","relName":""}
     * orderListUrl :
     * myAddressUrl :
     */
    var type: Boolean = false
    var msg: String? = null
    var errorCode: Int = 0
    /**
     * Nullable since the response may omit infoJson; in the sample its fields are empty strings,
     * not null.
     */
    var infoJson: InfoJsonBean? = null
    var orderListUrl: String? = null
    var myAddressUrl: String? = null

    class InfoJsonBean {
        /**
         * smallPic :
         * relName :
         */
        var smallPic: String? = null
        var relName: String? = null
    }
}
