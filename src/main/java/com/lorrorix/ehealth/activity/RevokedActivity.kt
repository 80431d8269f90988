/*
 * Account-deletion screen. On creation it fetches the user's info and, when type is true, keeps
 * the family mobile number in phone, shows the revoke button only if that number is non-empty, and
 * fills in the warning text. Tapping the button asks for confirmation and then sends the stored
 * number to getRevokedAccount. On success it broadcasts FINISH, marks the first RConifg record as
 * logged out in a Realm transaction, and opens the login screen. phone is the state passed from
 * the info callback to the confirmation handler.
 */
package com.lorrorix.ehealth.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiMyInfo
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import com.pritatia.android.LBroadcast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RevokedActivity : BaseActivity() {
    /**
     * Null until the info response arrives with type true; it is set from infoJson.familyMobile.
     */
    private var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revoked)
        initToolbar("注销账号")

        RetrofitHelper.service(ApiMineService::class.java)
            .getMyInfo()
            .enqueue(object : Callback<ApiMyInfo> {
                override fun onResponse(
                    call: Call<ApiMyInfo>,
                    response: Response<ApiMyInfo>
                ) {
                    // A null body, as for an unsuccessful HTTP response, or a type of false leaves
                    // the screen as the layout set it.
                    response.body()?.let { data ->
                        if (data.type) {
                            phone = data.infoJson?.familyMobile
                            //可以注销
                            findViewById<AppCompatTextView>(R.id.tv_revoked).apply {
                                // INVISIBLE hides the button but keeps its space in the layout.
                                visibility =
                                    if (phone.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
                            }

                            //tips
                            findViewById<AppCompatTextView>(R.id.tv_revoked_tips).apply {
                                // Kotlin templates print a null infoJson or familyMobile as the
                                // text "null".
                                text = "将${data.infoJson?.familyMobile}绑定的账号注销${'\n'}" +
                                        "注销账号后以下个人信息及以下数据将被清空且无法被找回${'\n'}" +
                                        "1、血脂测量历史数据${'\n'}" +
                                        "2、血压测量历史数据${'\n'}" +
                                        "3、体脂测量历史数据${'\n'}" +
                                        "4、健康报告测量数据"
                            }
                        }
                    }
                }

                // Failure is shown. The revoke button keeps the visibility set by the layout.
                override fun onFailure(call: Call<ApiMyInfo>, t: Throwable) {
                    TipsUtil.showFailure()

                }

            })


        findViewById<AppCompatTextView>(R.id.tv_revoked).setOnClickListener {

            // Only the positive button sends the request; the neutral button has an empty handler
            // and only closes the dialog.
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("注销账号会清空所有的测量数据，您是否确认注销")
                .setPositiveButton("注销") { di, _ ->
                    RetrofitHelper.service(ApiMineService::class.java)
                        .getRevokedAccount(phone!!)
                        .enqueue(object : Callback<ApiGeneral> {
                            override fun onResponse(
                                call: Call<ApiGeneral>,
                                response: Response<ApiGeneral>
                            ) {
                                // Success needs both type true and a non-empty message; otherwise
                                // nothing is shown and no state changes.
                                response.body()?.let { data ->
                                    if (data.type && data.msg.isNotEmpty()) {
                                        ToastUtils.showShort(data.msg)
                                        di.dismiss()

                                        // Order: the FINISH broadcast goes out first, then the
                                        // login flag is written, then the login screen opens.
                                        LBroadcast.sendAll(LBroadcast.CMD.FINISH)

                                        // 注销状态
                                        mRealm.executeTransaction { realm ->
                                            val config = realm.where(RConifg::class.java)
                                                .findFirst()
                                            // Only the first RConifg record is changed; if none
                                            // exists, the safe call makes the transaction a no-op.
                                            config?.isLogin = false
                                        }

                                        // Launched with the application context from
                                        // Utils.getApp() rather than this Activity.
                                        LoginActivity.start(Utils.getApp())
                                    }
                                }
                            }

                            // On network failure the dialog closes with the failure shown, and
                            // the account state is unchanged.
                            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                di.dismiss()
                                TipsUtil.showFailure()
                            }

                        })

                }.setNeutralButton("取消") { _, _ ->

                }.show()
        }
    }

    companion object {
        /**
         * Opens the screen without extras.
         */
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, RevokedActivity::class.java))
        }
    }

}
