/*
 * Drives a password-reset screen. getCode asks the server for a verification code for the entered
 * phone number. On success it starts a one-second Timer that counts the get-code button down from
 * 60 and then re-enables it. next sends the phone, new password and code to updatePassword, and
 * closes the screen when the reply's type flag is true. The countdown state in mTimerGetCode and
 * mGetCodeNum is shared by the timer task and onDestroy, and each request shows a progress dialog
 * that its callbacks dismiss.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.service.UserService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrievePasswordActivity : BaseActivity() {
    /**
     * The timer behind the countdown; the previous one is cancelled before a new one is made, so
     * two countdowns never tick together.
     */
    var mTimerGetCode: Timer?=null
    /**
     * Seconds elapsed in the current countdown; the button shows 60 minus this value, and it is
     * reset to 0 when the countdown ends.
     */
    var mGetCodeNum=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve_password)
        initToolbar("忘记密码")
        initView();
    }

    private fun initView() {
        findViewById<Button>(R.id.btnGetCode).setOnClickListener {
            //获取验证码
            getCode()
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            next()
        }


    }

    /**
     * Checks phone, then code, then password, shows a toast for the first empty field and returns,
     * so a request is sent only when all three are filled.
     */
    fun next() {
        var phone=findViewById<EditText>(R.id.etAccount).text.toString()
        if (phone.length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }

        var code=findViewById<EditText>(R.id.etVerificationCode).text.toString()
        if (code.length == 0) {
            ToastUtils.showShort("请输入验证码")
            return
        }

        var pwd=findViewById<EditText>(R.id.etPassword).text.toString()
        if (pwd.length == 0) {
            ToastUtils.showShort("请输入你的新密码")
            return
        }

        var dialog=DialogUtils.showProgressDialog(this, "请稍候");
        RetrofitHelper.service(UserService::class.java)
            .updatePassword(findViewById<EditText>(R.id.etAccount).text.toString(),
            findViewById<EditText>(R.id.etPassword).text.toString(),
            findViewById<EditText>(R.id.etVerificationCode).text.toString())
            .enqueue(object :Callback<ApiGeneral>{
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<ApiGeneral>,
                    response: Response<ApiGeneral>
                ) {
                    dialog.dismiss()
                    try{
                        // Retrofit gives a null body for an unsuccessful HTTP response, so !!
                        // throws there and the catch shows the generic error toast.
                        var data=(response.body()!!)
                        ToastUtils.showShort(data.msg)
                        // The server message is shown whatever the outcome; only type true closes
                        // the screen.
                        if(data.type){
                            finish()
                        }
                    }catch (e:Exception){
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }

                }

            })

    }
    /**
     * The button is disabled before the request so repeated taps cannot send a second one; every
     * failure path enables it again, while success keeps it disabled until the countdown ends.
     */
    fun getCode() {
        var phone=findViewById<EditText>(R.id.etAccount).text.toString()
        if (phone.length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        var dialog=DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        findViewById<Button>(R.id.btnGetCode).isEnabled=false
        RetrofitHelper.service(UserService::class.java)
            .getVerify(findViewById<EditText>(R.id.etAccount).text.toString(), 2)
            .enqueue(object :Callback<ApiGeneral>{
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    TipsUtil.showFailure()
                    findViewById<Button>(R.id.btnGetCode).isEnabled=true
                    dialog.dismiss()
                }

                override fun onResponse(
                    call: Call<ApiGeneral>,
                    response: Response<ApiGeneral>
                ) {
                    dialog.dismiss()
                    try{
                        val data=(response.body()!!)
                        ToastUtils.showShort(data.msg)
                        if(data.type){
                            //验证码发送成功 60秒内不可重新获取
                            mTimerGetCode?.cancel()
                            mTimerGetCode = Timer()
                            // Runs at once and then every 1000 ms on the Timer's own thread, so
                            // the body moves to the UI thread before touching views. Trace: the
                            // first tick shows 60 and sets mGetCodeNum to 1; the 61st tick, about
                            // 60 s later, finds num 0, restores the button and cancels the timer.
                            mTimerGetCode?.schedule(object : TimerTask() {
                                override fun run() {
                                    runOnUiThread {
                                        val num = 60 - mGetCodeNum
                                        if (num == 0) {
                                            findViewById<Button>(R.id.btnGetCode).isEnabled = true
                                            findViewById<Button>(R.id.btnGetCode).text = "获取验证码"
                                            mTimerGetCode?.cancel()
                                            mGetCodeNum = 0

                                            return@runOnUiThread
                                        }
                                        findViewById<Button>(R.id.btnGetCode).text = num.toString()

                                        mGetCodeNum++
                                    }
                                }
                            }, 0, 1000)


                        }else{
                            // The server refused the request, so the button is restored for
                            // another try.
                            findViewById<Button>(R.id.btnGetCode).isEnabled = true
                            findViewById<Button>(R.id.btnGetCode).text = "获取验证码"
                        }
                    }catch (e:Exception){
                        XLog.w("", e)
                        findViewById<Button>(R.id.btnGetCode).isEnabled = true
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }

                }

            })

    }


    // The countdown ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        mTimerGetCode?.cancel()
    }

    companion object {
        /**
         * Opens the screen without extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RetrievePasswordActivity::class.java))
        }
    }

}
