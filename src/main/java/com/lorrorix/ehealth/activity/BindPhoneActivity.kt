/*
 * Binds a phone number to the account identified by the openid passed in the launch intent.
 * getCode asks the server for a verification code and, on success, runs a countdown that keeps the
 * request button disabled for about 60 seconds. The timer and tick counter are fields shared by
 * getCode and onDestroy. next checks the inputs and the privacy checkbox, then sends the phone,
 * code, openid, type and JPush registration ID. When the answer's type flag is true, it stores a
 * login in Realm and opens Register2Activity.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.jpush.android.api.JPushInterface

import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.service.UserService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil

import java.util.Timer

import kotlin.concurrent.timerTask

import kotlinx.android.synthetic.main.activity_bind_phone.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BindPhoneActivity : BaseActivity() {
    /**
     * Read in onCreate and dereferenced with !! in next(), so this screen is expected to be
     * launched through start().
     */
    var openid: String? = null
    /**
     * Defaults to 1 when the intent has no "type" extra, and is passed unchanged to bindMobile.
     */
    var type = 0
    /**
     * Holds a single countdown: a new successful getCode cancels any earlier timer before
     * replacing it.
     */
    var mTimerGetCode: Timer? = null
    /**
     * Counts ticks in the current countdown; the button shows 60 minus this value, and the count
     * returns to 0 only when it reaches zero.
     */
    var mGetCodeNum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openid = intent.getStringExtra("openid")
        type = intent.getIntExtra("type", 1)
        setContentView(R.layout.activity_bind_phone)
        initToolbar("绑定手机号码")
        initView()
    }

    private fun initView() {
        btnGetCode.setOnClickListener { getCode() }
        btnNext.setOnClickListener { next() }
        textView7.setOnClickListener {
            WebViewActivity.start(this, "file:///android_asset/privacy.html")
        }
    }

    /**
     * The checks run in order (phone, code, privacy consent), and the first that fails shows a
     * toast and stops before any request is made.
     */
    fun next() {
        if (etAccount.text.length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (etVerificationCode.text.length == 0) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if(!btn_privacy.isChecked){
            ToastUtils.showShort("请同意本软件的《隐私政策》")
            return
        }
        // Both callbacks dismiss this dialog first, so it closes even when the answer cannot be
        // read.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        val service = RetrofitHelper.service(UserService::class.java)
        service.bindMobile(etAccount.text.toString(), openid!!, type, etVerificationCode.text.toString(), JPushInterface.getRegistrationID(this))
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                        dialog.dismiss()
                        // A null response or body throws from !! and is caught below, where it is
                        // logged and a generic error toast is shown.
                        try {
                            val result = response!!.body()!!
                            ToastUtils.showShort(result.msg)
                            // The server message is shown either way. Only a true flag stores the
                            // login and moves on; otherwise the user stays on this screen.
                            if (result.type) { //登录
                                // Reuses the first stored RConifg and creates one only if none
                                // exists, then sets the login flag and the returned user ID in one
                                // transaction.
                                mRealm.executeTransaction {
                                    var login = it.where(RConifg::class.java).findFirst()
                                    if (login == null) {
                                        login = mRealm.createObject(RConifg::class.java)
                                    }
                                    login!!.isLogin = true
                                    login.userID = result.userId
                                }

                                // executeTransaction runs synchronously, so the login is already
                                // committed when the next screen opens.
                                Register2Activity.start(this@BindPhoneActivity)
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }

                    }
                })
    }

    fun getCode() {
        if (etAccount.text.length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        val progressDialog = DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        // The button stays disabled while the request is in flight so the code cannot be requested
        // twice. Failure, a false result.type or an unreadable answer turns it back on.
        btnGetCode.isEnabled = false
        RetrofitHelper.service(UserService::class.java)
                .getVerify(etAccount.text.toString(), 3)
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                        TipsUtil.showFailure()
                        btnGetCode.isEnabled = true
                        progressDialog.dismiss()
                    }

                    override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                        progressDialog.dismiss()
                        try {
                            val result = response!!.body()!!
                            ToastUtils.showShort(result.msg)
                            if (result.type) {
                                mTimerGetCode?.cancel()
                                mTimerGetCode = Timer()
                                // Count down once per second until the code can be requested again
                                mTimerGetCode?.schedule(timerTask {
                                    // TimerTask runs on a background thread, so the button changes
                                    // are posted to the UI thread.
                                    runOnUiThread {
                                        // The first tick runs at once with mGetCodeNum 0 and shows
                                        // 60. After 60 ticks the button shows 1, and the 61st
                                        // tick, about 60 seconds in, gets 0 and restores the
                                        // button.
                                        val show = 60 - mGetCodeNum
                                        if (show == 0) {
                                            btnGetCode.isEnabled = true
                                            btnGetCode.text = "获取验证码"
                                            // Cancelling from inside the task stops further ticks,
                                            // and the reset lets the next countdown start again at
                                            // 60.
                                            mTimerGetCode?.cancel()
                                            mGetCodeNum = 0
                                            return@runOnUiThread
                                        }
                                        btnGetCode.text = "$show"
                                        mGetCodeNum++
                                    }
                                }, 0, 1000)
                            } else {
                                // When the flag is false no countdown starts, so the button is
                                // re-enabled at once with its original label.
                                btnGetCode.isEnabled = true
                                btnGetCode.text = "获取验证码"
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            btnGetCode.isEnabled = true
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
         * Puts both extras that onCreate reads, under the keys "openid" and "type".
         */
        fun start(context: Context, openid: String, type: Int) {
            val intent = Intent(context, BindPhoneActivity::class.java)
            intent.putExtra("openid", openid)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
