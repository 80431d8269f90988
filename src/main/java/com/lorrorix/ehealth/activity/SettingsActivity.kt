/*
 * Settings screen. It sends the old and new password through updatePassword and opens
 * RevokedActivity for account cancellation. Both fields must be non-empty, and the old one is
 * checked first. The server's msg is shown after every answer, and the fields are cleared only
 * when type is true.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_settings.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 设置: change the password, open account cancellation.
 */
class SettingsActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initToolbar("设置")
        btnUpdatePassword.setOnClickListener { updatePassword() }
        // Opens the cancellation screen on top of this one; this screen is not closed.
        tvRevoked.setOnClickListener { RevokedActivity.start(this) }
    }

    /**
     * Only emptiness is checked. There is no confirmation field or length rule before sending.
     */
    private fun updatePassword() {
        val oldPassword = etOldPassword.text.toString()
        if (oldPassword.isEmpty()) {
            ToastUtils.showShort("请输入原密码")
            return
        }
        val newPassword = etNewPassword.text.toString()
        if (newPassword.isEmpty()) {
            ToastUtils.showShort("请输入新密码")
            return
        }
        // Dismissed in both callbacks before any toast is shown.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(ApiMineService::class.java)
            .updatePassword(oldPassword, newPassword)
            .enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                    dialog.dismiss()
                    try {
                        // A response without a body throws here and falls through to the generic
                        // error toast.
                        val data = response.body()!!
                        ToastUtils.showShort(data.msg)
                        if (data.type) {
                            // Clearing both fields on success stops the same change from being
                            // sent twice. The screen stays open.
                            etOldPassword.setText("")
                            etNewPassword.setText("")
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }
}
