/*
 * Shows short toasts for request failures. showFailure checks connectivity: while online it
 * reports an unknown error, and while offline it reports a network problem.
 */
package com.lorrorix.ehealth.utils

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils

object TipsUtil {


    fun showFailure() {
        // 网络已连接则提示未知错误，否则提示网络问题
        if (NetworkUtils.isConnected()) {
            shwoUnknownError()
        } else {
            ToastUtils.showShort("无法连接到服务器,请检查网络状态")
        }
    }

    fun shwoUnknownError() {
        ToastUtils.showShort("发生未知错误,请稍后再试")
    }

    fun showServerError() {
        ToastUtils.showShort("服务器返回不可解析信息")
    }

}
