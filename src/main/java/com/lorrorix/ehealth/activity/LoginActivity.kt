/*
 * Signs a user in either with an account and password or through a WeChat or QQ authorization,
 * then records the login in Realm and moves on to the next screen. Password login sends the
 * credentials and the JPush registration ID to the server. Social login first gets an openid from
 * the Umeng auth SDK and then hands it to oAuth. Both server replies are handled the same way:
 * dismiss any progress dialog, toast the server message, and on success mark the first RConifg
 * record as logged in with the returned userID before leaving this screen.
 */
package com.lorrorix.ehealth.activity

import android.app.ProgressDialog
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
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import kotlinx.android.synthetic.main.activity_login.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context such
         * as the application context.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must run after setContentView, since the synthetic view properties resolve against the
        // inflated layout.
        initView()
    }

    /**
     * 初始化控件
     */
    private fun initView() {

        tvRegister.setOnClickListener { RegisterActivity.start(this) }
        ivWeixin.setOnClickListener {
            //微信授权
            val pd = showProgressDialog("正在调起微信")
            // The dialog is passed on to oAuth, which dismisses it once the server answers; cancel
            // and error dismiss it here because oAuth is never reached.
            UMShareAPI.get(this)
                .doOauthVerify(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
                    override fun onComplete(
                        share_media: SHARE_MEDIA?,
                        action: Int,
                        data: Map<String, String>?
                    ) {
                        XLog.i("微信授权完成")
                        // A missing openid becomes an empty string and is still sent to the
                        // server.
                        oAuth(1, data?.get("openid") ?: "", pd)
                    }

                    override fun onCancel(share_media: SHARE_MEDIA?, action: Int) {
                        pd.dismiss()
                        XLog.i("授权被取消")
                    }

                    override fun onError(share_media: SHARE_MEDIA?, action: Int, t: Throwable?) {
                        pd.dismiss()
                        ToastUtils.showShort("授权失败\n${t?.message}")
                        XLog.i("授权失败", t)
                    }

                    override fun onStart(share_media: SHARE_MEDIA?) {
                        XLog.i("开始微信授权")
                    }
                })
        }

        ivQQ.setOnClickListener {
            //QQ授权
            UMShareAPI.get(this)
                .doOauthVerify(this, SHARE_MEDIA.QQ, object : UMAuthListener {
                    override fun onComplete(share_media: SHARE_MEDIA?, action: Int, data: Map<String, String>?) {
                        XLog.i("QQ授权完成")
                        // This flow shows no dialog, so null is passed and oAuth's safe calls skip
                        // the dismissal.
                        oAuth(1, data?.get("openid") ?: "",null)
                    }

                    override fun onCancel(share_media: SHARE_MEDIA?, action: Int) {
                        XLog.i("授权被取消")
                    }

                    override fun onError(share_media: SHARE_MEDIA?, action: Int, t: Throwable?) {
                        ToastUtils.showShort("授权失败\n${t?.message}")
                        XLog.i("授权失败", t)
                    }

                    override fun onStart(share_media: SHARE_MEDIA?) {
                        XLog.i("开始QQ授权")
                    }
                })
        }

        btnLogin.setOnClickListener {
            // Only emptiness is checked, so text made only of spaces passes.
            if (etUserName.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入账号")
                return@setOnClickListener
            }
            if (etPassword.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入密码")
                return@setOnClickListener
            }
            val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
            // The call is enqueued, so the result arrives later in the callbacks and the click
            // handler returns at once.
            RetrofitHelper.service(UserService::class.java)
                .mobileLogin(
                    etUserName.text.toString(),
                    etPassword.text.toString(),
                    JPushInterface.getRegistrationID(this@LoginActivity)
                )
                .enqueue(object : Callback<ApiGeneral> {

                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        progressDialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        progressDialog.dismiss()
                        try {
                            // A null body, which Retrofit gives for non-2xx responses, throws here
                            // and is reported by the generic catch below.
                            val bean = response.body()!!
                            ToastUtils.showShort(bean.msg)
                            // The server message is toasted whether or not type reports success.
                            if (bean.type) {
                                mRealm.executeTransaction {
                                    // Reuses the first stored RConifg or creates one, so repeated
                                    // logins update one record instead of adding more.
                                    val rc = it.where(RConifg::class.java).findFirst()
                                        ?: mRealm.createObject(RConifg::class.java)
                                    rc.isLogin = true
                                    rc.userID = bean.userId
                                }
                                MainActivity.start(this@LoginActivity)
                                // Finishing removes the login screen from the back stack, so Back
                                // from MainActivity does not return here.
                                finish()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
        }

        // Opens password recovery; no input is checked first.
        textView3.setOnClickListener {
            RetrievePasswordActivity.start(this)
        }
    }

    /**
     * QQ或微信登录
     */
    fun oAuth(type: Int, openid: String, progressDialog: ProgressDialog?) {
        // openid and type go to the server unchanged and are later forwarded to BindPhoneActivity
        // for new accounts.
        RetrofitHelper.service(UserService::class.java)
            .thirdPartyLogin(openid, type)
            .enqueue(object : Callback<ApiGeneral> {
                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                    progressDialog?.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                    progressDialog?.dismiss()
                    try {
                        // As in password login, a null body throws and ends in the catch with a
                        // retry-later toast.
                        val bean = response.body()!!
                        ToastUtils.showShort(bean.msg)
                        if (bean.type) {
                            mRealm.executeTransaction {
                                val rc = it.where(RConifg::class.java).findFirst()
                                    ?: mRealm.createObject(RConifg::class.java)
                                rc.isLogin = true
                                rc.userID = bean.userId
                            }
                            // isNew equal to 1 opens BindPhoneActivity; any other value, 0 for
                            // example, opens MainActivity. In both cases the login has already
                            // been saved above.
                            if (bean.isNew != 1) {
                                MainActivity.start(this@LoginActivity)
                            } else {
                                BindPhoneActivity.start(this@LoginActivity, openid, type)
                            }
                            // Runs on either branch, so the login screen closes whichever activity
                            // was started.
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
