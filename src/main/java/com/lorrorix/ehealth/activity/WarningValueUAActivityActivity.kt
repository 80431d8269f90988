/*
 * Shows four niaoSuan warning bounds, a low and high value each for the men and women fields, and
 * lets the user edit and save them. On creation the activity fetches the stored values through
 * getNiaoSuanStandardValue, keeps the returned bean in infoJsonBean and copies it into the four
 * text fields via initData. Pressing save sends the field values back through
 * updateNiaoSuanStandardValue and closes the screen when the server reports success. Both requests
 * run asynchronously, and each callback first dismisses the progress dialog its request opened.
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
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueUA
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_warning_value_uaactivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarningValueUAActivityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_value_uaactivity)
        initToolbar("尿酸")
        // get() is asynchronous, so the fields keep their layout content until its callback calls
        // initData.
        initView()
        get()
    }

    private fun initView() {
        btnSave.setOnClickListener {
            // All four fields must be non-empty before anything is sent; otherwise only a toast
            // appears and no request or dialog is created.
            if (etMin1.text.toString().isNotEmpty()
                && etMax1.text.toString().isNotEmpty()
                && etMin2.text.toString().isNotEmpty()
                && etMax2.text.toString().isNotEmpty()
            ) {
                var dialog = showProgressDialog()
                // Sends the bounds in the order men low, men high, women low, women high, matching
                // the field pairs that initData fills.
                RetrofitHelper.service(ApiMineService::class.java)
                    .updateNiaoSuanStandardValue(
                        etMin1.text.toString().toInt(),
                        etMax1.text.toString().toInt(),
                        etMin2.text.toString().toInt(),
                        etMax2.text.toString().toInt()
                    )
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                            dialog.dismiss()
                            TipsUtil.showFailure()
                        }

                        override fun onResponse(
                            call: Call<ApiGeneral>?,
                            response: Response<ApiGeneral>?
                        ) {
                            dialog.dismiss()
                            try {
                                // A missing response or body throws here and lands in the catch,
                                // which reports a server error.
                                val result = response!!.body()!!
                                ToastUtils.showShort(result.msg)
                                // The server message is shown whatever the outcome; only type true
                                // closes the screen, so on false the user stays to change the
                                // values.
                                if (!result.type) {
                                    return
                                }
                                finish()
                            } catch (ex: Exception) {
                                XLog.e("", ex)
                                TipsUtil.showServerError()
                            }
                        }
                    })
            } else {
                ToastUtils.showShort("请填充完整")
            }
        }
    }

    /**
     * Holds the last fetched bounds and is read by initData; it starts as a default-constructed
     * bean and is replaced only after a successful fetch.
     */
    var infoJsonBean = ApiHealthWarningValueUA.InfoJsonBean()
    private fun get() {
        var dialog = showProgressDialog()

        RetrofitHelper.service(ApiMineService::class.java)
            .getNiaoSuanStandardValue()
            .enqueue(object : Callback<ApiHealthWarningValueUA> {
                override fun onFailure(call: Call<ApiHealthWarningValueUA>?, t: Throwable?) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<ApiHealthWarningValueUA>?,
                    response: Response<ApiHealthWarningValueUA>?
                ) {
                    dialog.dismiss()

                    try {
                        val result = response!!.body()!!
                        // With type false, the server message is shown and the fields keep their
                        // current content.
                        if (!result.type) {
                            ToastUtils.showShort(result.msg)
                            return
                        }
                        // A null infoJson throws and goes to the catch, leaving infoJsonBean
                        // unchanged.
                        infoJsonBean = result.infoJson!!

                        initData()
                    } catch (ex: Exception) {
                        XLog.e("", ex)
                        TipsUtil.showServerError()
                    }
                }
            })
    }

    companion object {
        /**
         * Launches this screen with no extras; all data comes from the fetch in onCreate.
         */
        fun start(context: Context) {
            val starter = Intent(context, WarningValueUAActivityActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Copies the four bounds into the fields as text, e.g. a niaoSuanManHigh of 420 appears as
     * "420" in etMax1.
     */
    internal fun initData() {
        etMin1.setText(infoJsonBean.niaoSuanManLow.toString())
        etMax1.setText(infoJsonBean.niaoSuanManHigh.toString())
        etMin2.setText(infoJsonBean.niaoSuanWomenLow.toString())
        etMax2.setText(infoJsonBean.niaoSuanWomenHigh.toString())
    }

}
