package com.lorrorix.ehealth.retrofit.entity

class ApiMyInfo {
    /**
     * type : true
     * msg : 成功
     * errorCode : 0
     * infoJson : {"relName":"张三","sex":1,"familyMobile":"","ybType":1,"birth":"4月25日","tnbType":1,"tnbDate":"","tfDate":"2019-12-04","weight":"50公斤","height":160,"gxyDate":"2019-12-03","gxzDate":"","address":"北京市","smallPic":"","cCode":"860017459"}
     */
    var type: Boolean = false
    var msg: String? = null
    var errorCode = 0
    var infoJson: InfoJsonBean? = null

    class InfoJsonBean {
        /**
         * relName : 张三
         * sex : 1
         * familyMobile :
         * ybType : 1
         * birth : 4月25日
         * tnbType : 1
         * tnbDate :
         * tfDate : 2019-12-04
         * weight : 50公斤
         * height : 160
         * gxyDate : 2019-12-03
         * gxzDate :
         * address : 北京市
         * smallPic :
         * cCode : 860017459
         */
        var relName: String? = null
        var sex = 0
        var familyMobile: String? = null
        var ybType = 0
        var birth: String? = null
        /**
         * Starts at -1, unlike the other ints here, which start at 0, so an unset value differs
         * from 0.
         */
        var tnbType = -1
        var tnbDate: String? = null
        var tfDate: String? = null
        /**
         * Kept as text because the sample carries a unit with the number, unlike height, which is
         * an Int.
         */
        var weight: String? = null
        var height = 0
        var gxyDate: String? = null
        var gxzDate: String? = null
        var address: String? = null
        var smallPic: String? = null
        var cCode: String? = null
    }
}
