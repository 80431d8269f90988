/*
 * Loads four low/high threshold pairs from the server into eight text fields and lets the user
 * send edited pairs back. onCreate builds the layout, attaches the save handler, then calls get().
 * The callback of get() stores the returned infoJson in infoJsonBean, and initData copies it into
 * the inputs. Saving needs all eight fields non-empty, sends them as strings, and closes the
 * screen only when the reply's type is true. Each request shows a progress dialog, and every
 * callback path dismisses it first.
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
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBG
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_warning_value_bgactivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarningValueBGActivityActivity : BaseActivity() {


    /**
     * Launches the screen with a plain intent that carries no extras, so all data comes from the
     * load request.
     */
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WarningValueBGActivityActivity::class.java))
        }
    }
    /**
     * Holds the last values loaded from the server. It starts as a default bean and is replaced
     * only after a successful load; initData reads from it.
     */
    var infoJsonBean:ApiHealthWarningValueBG.InfoJsonBean=ApiHealthWarningValueBG.InfoJsonBean();
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_value_bgactivity)
        initToolbar("血糖")
        initView()
        get()
    }

    private fun initView() {

        btnSave.setOnClickListener {
            // Only emptiness is checked here. The text goes to the server as typed, with no
            // parsing or range check on this side.
            if(etMin1.text.toString().length!=0&&etMax1.text.toString().length!=0&&
                etMin2.text.toString().length!=0&&etMax2.text.toString().length!=0
                &&etMin3.text.toString().length!=0&&etMax3.text.toString().length!=0
                &&etMin4.text.toString().length!=0&&etMax4.text.toString().length!=0) {
                // The dialog is kept in a local so that either callback can dismiss the same
                // instance.
                val dialog = showProgressDialog()
                RetrofitHelper.service(ApiMineService::class.java).updateXueTangStandardValue(etMin1.text.toString(),etMax1.text.toString(),
                    etMin2.text.toString(),etMax2.text.toString(),
                    etMin3.text.toString(),etMax3.text.toString(),
                    etMin4.text.toString(),etMax4.text.toString()).enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    // Retrofit leaves body() null on a non-2xx reply, so the !! below throws, and
                    // the catch reports it as a server error.
                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        dialog.dismiss()
                        try {
                            val result = response.body()!!
                            ToastUtils.showShort(result.msg)
                            // On type false the toast with msg is the only feedback, and the
                            // screen stays open for correction.
                            if (result.type)
                                finish()
                            else
                                return
                        } catch (e: Exception) {
                            XLog.e("", e)
                            TipsUtil.showServerError()
                            return
                        }
                    }
                })
            }else{
                // Any single empty field among the eight blocks the request.
                ToastUtils.showShort( "请填充完整")
            }
        }
    }

    /**
     * Runs once per onCreate to fill the form with the stored values.
     */
    private fun get(){
        val dialog = showProgressDialog()
        RetrofitHelper.service(ApiMineService::class.java).getXueTangStandardValue().enqueue(object:
            Callback<ApiHealthWarningValueBG> {
            override fun onFailure(call: Call<ApiHealthWarningValueBG>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiHealthWarningValueBG>, response: Response<ApiHealthWarningValueBG>) {
                dialog.dismiss()
                try {
                    val result = response.body()!!
                    // A false type shows the server message and leaves the fields empty, because
                    // initData is never reached.
                    if(!result.type){
                        ToastUtils.showShort(result.msg)

                    }else{
                        // If type is true but infoJson is null, !! throws and the catch handles
                        // it, leaving the fields untouched.
                        infoJsonBean=result.infoJson!!
                        initData()
                    }

                } catch (e: Exception) {
                    XLog.e("", e)
                    TipsUtil.showServerError()
                }

            }

        })
    }
    /**
     * Group n of the inputs (etMinn and etMaxn) receives one low/high pair, in the same order that
     * the save request sends them.
     */
    fun initData(){
        etMin1.setText(infoJsonBean.xueTangKFLow.toString())
        etMax1.setText(infoJsonBean.xueTangKFHigh.toString())
        etMin2.setText(infoJsonBean.xueTangCQLow.toString())
        etMax2.setText(infoJsonBean.xueTangCQHigh.toString())
        etMin3.setText(infoJsonBean.xueTangCHLow.toString())
        etMax3.setText(infoJsonBean.xueTangCHHigh.toString())
        etMin4.setText(infoJsonBean.xueTangSQLow.toString())
        etMax4.setText(infoJsonBean.xueTangSQHigh.toString())
    }
}
