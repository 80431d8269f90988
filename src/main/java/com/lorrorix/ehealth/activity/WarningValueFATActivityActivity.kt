/*
 * Fetches four stored bounds from the server, shows them in edit fields and lets the user save the
 * first two min/max pairs back. onCreate wires the save button and then calls get(). The get()
 * callback stores the response's infoJson in infoJsonBean, and initData() copies it into etMin1,
 * etMax1, etMin2 and etMax2. Saving requires every field to be filled. It parses the first two
 * pairs to Int and sends them, then finishes the screen when the server answers with a true type.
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
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueFM
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_warning_value_fatactivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarningValueFATActivityActivity : BaseActivity() {

    companion object {
        /**
         * Launches the screen with a bare explicit Intent and no extras, because the screen loads
         * its own data through get().
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    WarningValueFATActivityActivity::class.java
                )
            )
        }

    }

    /**
     * Starts as a default bean and is replaced only when get() succeeds, so initData() never runs
     * on the default instance.
     */
    var infoJsonBean = ApiHealthWarningValueFM.InfoJsonBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_value_fatactivity)
        initToolbar("体脂")
        // The listener is set before the asynchronous fetch, so the button works even while
        // loading is in progress or if loading fails.
        initView()
        get()
    }

    private fun initView() {
        btnSave.setOnClickListener {
            // The save goes ahead only when all eight min/max fields are non-empty; otherwise a
            // prompt toast is shown and no request is made.
            if (etMin1.text.toString().isNotEmpty() && etMax1.text.toString().isNotEmpty()
                && etMin2.text.toString().isNotEmpty() && etMax2.text.toString().isNotEmpty()
                && etMin3.text.toString().isNotEmpty() && etMax3.text.toString().isNotEmpty()
                && etMin4.text.toString().isNotEmpty() && etMax4.text.toString().isNotEmpty()
            ) {
                // The dialog is captured by both callbacks so that the request's single outcome
                // dismisses it.
                val dialog = showProgressDialog()
                // The field texts are parsed with toInt() in min1, max1, min2, max2 order, so "18"
                // is sent as 18.
                RetrofitHelper.service(ApiMineService::class.java).updateTiZhiStandardValue(
                    etMin1.text.toString().toInt(),
                    etMax1.text.toString().toInt(),
                    etMin2.text.toString().toInt(),
                    etMax2.text.toString().toInt()
                ).enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(
                        call: Call<ApiGeneral>,
                        response: Response<ApiGeneral>
                    ) {
                        // Dismissing before the try closes the dialog on every path, including the
                        // exception path.
                        dialog.dismiss()
                        try {
                            // Retrofit returns a null body for non-2xx responses, so !! throws
                            // here and the catch shows a server error.
                            val general = response.body()!!
                            // The server message is toasted whether type is true or false.
                            ToastUtils.showShort(general.msg)
                            // A false type keeps the user on the screen with their edits intact.
                            if (!general.type) {
                                return
                            }
                            finish()
                        } catch (e: Exception) {
                            XLog.e("", e)
                            TipsUtil.showServerError()
                        }
                    }
                })
            } else {
                ToastUtils.showShort("请填充完整")
            }
        }
    }

    private fun get() {
        val dialog = showProgressDialog()

        RetrofitHelper.service(ApiMineService::class.java).getTiZhiStandardValue().enqueue(object :
            Callback<ApiHealthWarningValueFM> {
            override fun onFailure(call: Call<ApiHealthWarningValueFM>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(
                call: Call<ApiHealthWarningValueFM>,
                response: Response<ApiHealthWarningValueFM>
            ) {
                dialog.dismiss()
                try {
                    // A null body throws into the catch below.
                    val fm = response.body()!!
                    // A false type toasts the server message and leaves the fields empty.
                    if (!fm.type) {
                        ToastUtils.showShort(fm.msg)
                        return
                    }
                    // A null infoJson throws before initData() runs, so neither the bean nor the
                    // fields change.
                    infoJsonBean = fm.infoJson!!
                    initData()
                } catch (e: Exception) {
                    XLog.e("", e)
                    TipsUtil.showServerError()
                }
            }
        })
    }

    /**
     * Retrofit delivers callbacks on the main thread, so this can write the views directly. Each
     * number is shown via toString(), so a low of 18 appears as "18".
     */
    fun initData() {
        etMin1.setText(infoJsonBean.tiZhiTiZhongLow.toString())
        etMax1.setText(infoJsonBean.tiZhiTiZhongHigh.toString())
        etMin2.setText(infoJsonBean.tiZhiTZLow.toString())
        etMax2.setText(infoJsonBean.tiZhiTZHigh.toString())
    }

}
