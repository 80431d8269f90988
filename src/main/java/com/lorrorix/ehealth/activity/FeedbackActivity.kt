/*
 * Feedback screen. The content field must be non-empty, while the contact field may be blank.
 * Submitting shows a progress dialog and posts both fields through addFeedback. The server's msg
 * is shown either way, and the screen closes only when type is true.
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
import kotlinx.android.synthetic.main.activity_feedback.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 意见反馈: content (required) and contact sent with addFeedback.
 */
class FeedbackActivity : BaseActivity() {

    companion object {
        /**
         * Needs no extras; any Context can open the screen.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initToolbar("意见反馈")
        btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        // Only emptiness is checked. Whitespace-only content is sent as it is.
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            ToastUtils.showShort("请输入反馈内容")
            return
        }
        // Dismissed in both callbacks, so it never stays up after the request ends.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(ApiMineService::class.java)
            .addFeedback(etContacts.text.toString(), content)
            .enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    dialog.dismiss()
                    // Reached when the request could not be made or read, such as on a network
                    // error.
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                    dialog.dismiss()
                    try {
                        // A response without a body throws here. That is caught below and shown as
                        // a generic error toast.
                        val data = response.body()!!
                        ToastUtils.showShort(data.msg)
                        // On type false the screen stays open with the text kept, so the user can
                        // try again.
                        if (data.type) {
                            finish()
                        }
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }
}
