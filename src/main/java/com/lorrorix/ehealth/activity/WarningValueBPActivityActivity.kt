/*
 * Loads three low/high threshold pairs from the server into six text fields and sends edited pairs
 * back as integers. onCreate sets the layout and toolbar, attaches the save handler, then starts
 * get(). The callback of get() keeps the returned infoJson in infoJsonBean and fills the inputs
 * through initData. Saving requires all six fields non-empty and finishes the screen only on a
 * reply whose type is true. Each request shows a progress dialog that its callbacks dismiss before
 * doing anything else.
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
import com.lorrorix.ehealth.retrofit.entity.ApiHealthWarningValueBP
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_warning_value_bpactivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WarningValueBPActivityActivity : BaseActivity() {


    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WarningValueBPActivityActivity::class.java))
        }
    }
    /**
     * Last loaded values. It is a default bean until a successful load replaces it, and initData
     * reads only from this field.
     */
    var infoJsonBean:ApiHealthWarningValueBP.InfoJsonBean=ApiHealthWarningValueBP.InfoJsonBean();
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_value_bpactivity)
        initToolbar("血压")
        initView()
        get()
    }

    private fun initView() {

        btnSave.setOnClickListener {
            // Only emptiness is tested before the values are parsed.
            if(etMin1.text.toString().length!=0&&etMax1.text.toString().length!=0&&
                etMin2.text.toString().length!=0&&etMax2.text.toString().length!=0
                &&etMin3.text.toString().length!=0&&etMax3.text.toString().length!=0) {
                val dialog = showProgressDialog()
                // Each field must hold integer text because toInt runs while the arguments are
                // built. For example, "120" becomes 120 and is sent as a number rather than a
                // string.
                RetrofitHelper.service(ApiMineService::class.java).updateXueYaStandardValue(etMin1.text.toString().toInt(),etMax1.text.toString().toInt(),
                    etMin2.text.toString().toInt(),etMax2.text.toString().toInt(),
                    etMin3.text.toString().toInt(),etMax3.text.toString().toInt()).enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    // A null body, which Retrofit gives for a non-2xx reply, makes the !! below
                    // throw into the catch, and the catch shows a server error.
                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        dialog.dismiss()
                        try {
                            val result = response.body()!!
                            ToastUtils.showShort(result.msg)
                            // The server message is shown either way; only a true type closes the
                            // screen.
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
                ToastUtils.showShort( "请填充完整")
            }
        }
    }

    /**
     * Called once from onCreate to prefill the form.
     */
    private fun get(){
        val dialog = showProgressDialog()
        RetrofitHelper.service(ApiMineService::class.java).getXueYaStandardValue().enqueue(object:
            Callback<ApiHealthWarningValueBP> {
            override fun onFailure(call: Call<ApiHealthWarningValueBP>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiHealthWarningValueBP>, response: Response<ApiHealthWarningValueBP>) {
                dialog.dismiss()
                try {
                    val result = response.body()!!
                    // On false type only the message is shown, and the inputs stay empty.
                    if(!result.type){
                        ToastUtils.showShort(result.msg)

                    }else{
                        // A true type with a null infoJson throws here and is reported by the
                        // catch.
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
     * Pair n fills etMinn and etMaxn, the same order in which the save request reads them.
     */
    fun initData(){
        etMin1.setText(infoJsonBean.xueYaGaoLow.toString())
        etMax1.setText(infoJsonBean.xueYaGaoHigh.toString())
        etMin2.setText(infoJsonBean.xueYaDiLow.toString())
        etMax2.setText(infoJsonBean.xueYaDiHigh.toString())
        etMin3.setText(infoJsonBean.xueYaXLLow.toString())
        etMax3.setText(infoJsonBean.xueYaXLHigh.toString())
    }
}
