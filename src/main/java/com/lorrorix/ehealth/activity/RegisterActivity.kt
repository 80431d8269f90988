/*
 * Signs up a new user by phone number, a verification code and a password, and then moves on to
 * the next registration screen. getCode asks the server for a code and, on success, runs a
 * once-a-second countdown on the code button kept in mTimerGetCode and mGetCodeNum. next checks
 * the form, sends it to the server, and on success stores the login flag and user ID in the local
 * Realm config row. Both requests are asynchronous, and each closes its progress dialog before it
 * handles the result.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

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
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    /**
     * Counts the countdown ticks already shown. It goes back to 0 only when a countdown finishes.
     */
    var mGetCodeNum = 0
    /**
     * The timer for the current countdown. It is kept so that a new countdown can cancel the old
     * one and onDestroy can stop it.
     */
    var mTimerGetCode: Timer? = null

    companion object {
        /**
         * Opens the screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }

    /**
     * setContentView must run before initView, because initView looks up its views in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initToolbar("注册")
        initView()
    }

    // The countdown ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        mTimerGetCode?.cancel()
    }

    private fun initView() {
        findViewById<Button>(R.id.btnGetCode).setOnClickListener {
            getCode()
        }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            next()
        }
        findViewById<TextView>(R.id.textView7).setOnClickListener {
            // Both policy pages are HTML files bundled in the app's assets, shown in the in-app
            // web view.
            WebViewActivity.start(this, "file:///android_asset/privacy.html")
        }
        findViewById<TextView>(R.id.tv_userlic).setOnClickListener {
            WebViewActivity.start(this, "file:///android_asset/userlic.html")
        }


        if ("ehealth" == "smszhealth") {
            findViewById<EditText>(R.id.etServiceCode).visibility = View.GONE
            findViewById<TextView>(R.id.textView8).visibility = View.GONE
        }
    }


    /**
     * The fields are checked in order: account, code, password, then the privacy checkbox. Only
     * the first problem is shown as a toast. A field holding only spaces passes, because just an
     * empty length is rejected. The service code field is sent as typed and may be empty.
     */
    fun next() {
        if (findViewById<EditText>(R.id.etAccount).text.toString().length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }
        if (findViewById<EditText>(R.id.etVerificationCode).text.toString().length == 0) {
            ToastUtils.showShort("请输入验证码")
            return
        }
        if (findViewById<EditText>(R.id.etPassword).text.toString().length == 0) {
            ToastUtils.showShort("请输入密码")
            return
        }
        if (!findViewById<AppCompatCheckBox>(R.id.rbtn_privacy).isChecked) {
            ToastUtils.showShort("请同意本软件的《隐私政策》")
            return
        }

        val dialog = DialogUtils.showProgressDialog(this, "请稍候")

        // Sends the account, password, code, JPush registration ID and service code. Retrofit on
        // Android delivers these callbacks on the main thread, so they can touch views and dialogs
        // directly.
        RetrofitHelper.service(UserService::class.java)
                .mobileRegister(findViewById<EditText>(R.id.etAccount).text.toString(), findViewById<EditText>(R.id.etPassword).text.toString(), findViewById<EditText>(R.id.etVerificationCode).text.toString(),
                        JPushInterface.getRegistrationID(this), findViewById<EditText>(R.id.etServiceCode).text.toString())
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                        dialog.dismiss()
                        try {
                            // A missing response or body throws here. The catch below handles it
                            // with a generic error toast instead of a crash.
                            val result = response!!.body()!!
                            ToastUtils.showShort(result.msg)
                            // The server's message is shown whatever the outcome. Only a true type
                            // saves the login and moves on. This screen is not finished, so it
                            // stays on the back stack.
                            if (result.type) {
                                // Keeps a single config row. The first existing row is reused, or
                                // one is created if there is none, and then it is marked as logged
                                // in with the returned user ID inside one write transaction.
                                mRealm.executeTransaction {
                                    var config = it.where(RConifg::class.java).findFirst()
                                    if (config == null)
                                        config = mRealm.createObject(RConifg::class.java)
                                    config!!.isLogin = true
                                    config.userID = result.userId
                                }
                                Register2Activity.start(this@RegisterActivity)
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }

                })
    }

    /**
     * Only the phone field is checked here. The same field is read again for the request.
     */
    fun getCode() {
        if (findViewById<EditText>(R.id.etAccount).text.toString().length == 0) {
            ToastUtils.showShort("请输入你的手机号")
            return
        }

        val dialog = DialogUtils.showProgressDialog(this, "正在获取,请稍候")
        // Blocks repeat requests while one is in flight. Only a failure, a false type, an
        // unreadable answer or the end of the countdown enables it again.
        findViewById<Button>(R.id.btnGetCode).isEnabled = false
        RetrofitHelper.service(UserService::class.java)
                .getVerify(findViewById<EditText>(R.id.etAccount).text.toString(), 1)
                .enqueue(
                        object : Callback<ApiGeneral> {
                            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                                TipsUtil.showFailure()
                                findViewById<Button>(R.id.btnGetCode).isEnabled = true
                                dialog.dismiss()
                            }

                            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                                dialog.dismiss()
                                try {
                                    val result = response!!.body()!!
                                    ToastUtils.showShort(result.msg)
                                    // A false type means the server refused. The button is
                                    // re-enabled with its default label at once, with no
                                    // countdown.
                                    if (result.type) {
                                        // Any earlier timer is stopped before a new one starts, so
                                        // two tasks never update the button at the same time.
                                        mTimerGetCode?.cancel()
                                        mTimerGetCode = Timer()
                                        // 60-second countdown before another code can be requested
                                        mTimerGetCode?.schedule(object : TimerTask() {
                                            // TimerTask runs on the timer's own background thread,
                                            // so the button is changed through runOnUiThread.
                                            override fun run() {
                                                runOnUiThread {
                                                    // With mGetCodeNum at 0, the first tick at 0 s shows
                                                    // 60. The tick at 59 s shows 1 and raises the count
                                                    // to 60. The tick at 60 s gets num 0, so it restores
                                                    // the button, cancels the timer and resets the count
                                                    // for the next request.
                                                    val num = 60 - mGetCodeNum
                                                    if (num == 0) {
                                                        findViewById<Button>(R.id.btnGetCode).isEnabled = true
                                                        findViewById<Button>(R.id.btnGetCode).text = "获取验证码"
                                                        mTimerGetCode?.cancel()
                                                        mGetCodeNum = 0
                                                        return@runOnUiThread
                                                    } else {
                                                        findViewById<Button>(R.id.btnGetCode).text = num.toString()
                                                        mGetCodeNum += 1
                                                    }
                                                }
                                            }
                                        }, 0, 1000)
                                    } else {
                                        findViewById<Button>(R.id.btnGetCode).isEnabled = true
                                        findViewById<Button>(R.id.btnGetCode).text = "获取验证码"
                                    }

                                } catch (e: Exception) {
                                    // This runs on a missing response or body. The button is
                                    // enabled again so the user can retry, and the dialog was
                                    // already closed above.
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                    findViewById<Button>(R.id.btnGetCode).isEnabled = true
                                }
                            }
                        }
                )
    }


}
