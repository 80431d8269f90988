/*
 * Loads eight stored min/max values from the server into four pairs of edit fields and saves all
 * eight back. onCreate wires the save button and then calls get(). The get() callback keeps the
 * response's infoJson in infoJsonBean, and initData() copies its eight values into etMin1 through
 * etMax4. Saving sends the field texts as strings in pair order, without parsing them. The screen
 * closes only when the server returns a true type; failures show a tip and leave it open.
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
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBF
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_warning_value_factivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarningValueFActivityActivity : BaseActivity() {

    companion object {
        /**
         * Opens the screen with a bare explicit Intent. No values are passed in, because the
         * screen fetches them itself.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    WarningValueFActivityActivity::class.java
                )
            )
        }

    }

    /**
     * Holds the last successfully fetched values. It is replaced only after the server returns a
     * true type with a non-null infoJson.
     */
    var infoJsonBean = ApiHealthWarningValueBF.InfoJsonBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_value_factivity)
        initToolbar("血脂")
        // The listener is attached before the asynchronous fetch starts, so saving stays possible
        // even if loading fails.
        initView()
        get()
    }

    private fun initView() {
        btnSave.setOnClickListener {
            // Each of the eight fields must be non-empty, otherwise a prompt toast is shown and
            // nothing is sent.
            if (etMin1.text.toString().isNotEmpty() && etMax1.text.toString().isNotEmpty()
                && etMin2.text.toString().isNotEmpty() && etMax2.text.toString().isNotEmpty()
                && etMin3.text.toString().isNotEmpty() && etMax3.text.toString().isNotEmpty()
                && etMin4.text.toString().isNotEmpty() && etMax4.text.toString().isNotEmpty()
            ) {
                // The same dialog instance is dismissed by whichever callback fires.
                val dialog = showProgressDialog()
                // The texts are sent raw, in min1, max1 … min4, max4 order, so no number parsing
                // happens on the client. Any format checking rests with the server.
                RetrofitHelper.service(ApiMineService::class.java).updateXueZhiStandardValue(
                    etMin1.text.toString(),
                    etMax1.text.toString(),
                    etMin2.text.toString(),
                    etMax2.text.toString(),
                    etMin3.text.toString(),
                    etMax3.text.toString(),
                    etMin4.text.toString(),
                    etMax4.text.toString()
                ).enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(
                        call: Call<ApiGeneral>,
                        response: Response<ApiGeneral>
                    ) {
                        // Dismissing first guarantees that the dialog closes even when the body
                        // handling below throws.
                        dialog.dismiss()
                        try {
                            // For a non-2xx reply Retrofit's body() is null, so !! throws and the
                            // catch reports a server error.
                            val general = response.body()!!
                            // The message is shown for both outcomes, so a rejection reason
                            // reaches the user.
                            ToastUtils.showShort(general.msg)
                            // On a false type the screen stays open and the edited values remain
                            // for correction.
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
        // The progress dialog covers the initial fetch until one of the callbacks dismisses it.
        val dialog = showProgressDialog()

        RetrofitHelper.service(ApiMineService::class.java).getXueZhiStandardValue().enqueue(object :
            Callback<ApiHealthWarningValueBF> {
            override fun onFailure(call: Call<ApiHealthWarningValueBF>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(
                call: Call<ApiHealthWarningValueBF>,
                response: Response<ApiHealthWarningValueBF>
            ) {
                dialog.dismiss()
                try {
                    // A missing body throws and ends in the catch below.
                    val bf = response.body()!!
                    // A false type only toasts the message, leaving infoJsonBean at its default
                    // and the fields unfilled.
                    if (!bf.type) {
                        ToastUtils.showShort(bf.msg)
                        return
                    }
                    // A null infoJson throws here, so initData() is skipped and the fields stay as
                    // the layout set them.
                    infoJsonBean = bf.infoJson!!
                    initData()
                } catch (e: Exception) {
                    XLog.e("", e)
                    TipsUtil.showServerError()
                }
            }
        })
    }

    /**
     * The bean fields map pairwise onto the edit rows: TC to row 1, TG to row 2, HDLC to row 3 and
     * LDLC to row 4. Each value is written with toString(), so a value of 5 would display as "5".
     */
    fun initData() {
        etMin1.setText(infoJsonBean.xueZhiTCLow.toString())
        etMax1.setText(infoJsonBean.xueZhiTCHigh.toString())
        etMin2.setText(infoJsonBean.xueZhiTGLow.toString())
        etMax2.setText(infoJsonBean.xueZhiTGHigh.toString())
        etMin3.setText(infoJsonBean.xueZhiHDLCLow.toString())
        etMax3.setText(infoJsonBean.xueZhiHDLCHigh.toString())
        etMin4.setText(infoJsonBean.xueZhiLDLCLow.toString())
        etMax4.setText(infoJsonBean.xueZhiLDLCHigh.toString())
    }

}
