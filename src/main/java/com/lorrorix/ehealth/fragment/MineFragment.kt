/*
 * Shows the user's profile page and keeps it current. onCreate registers a local broadcast
 * receiver whose action is the class's simple name, so any local broadcast with that action reruns
 * onRefresh until onDestroy unregisters it. onViewCreated sets the toolbar, wires the menu rows to
 * their activities and makes the first onRefresh call. onRefresh requests getMyIndex
 * asynchronously and, on a successful body, fills the name and avatar and wires the order and
 * address rows, which stay without a click listener until such a response arrives.
 */
package com.lorrorix.ehealth.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.FeedbackActivity
import com.lorrorix.ehealth.activity.HealthReportActivity
import com.lorrorix.ehealth.activity.HealthTestingReminderActivity
import com.lorrorix.ehealth.activity.HealthWarningValueActivity
import com.lorrorix.ehealth.activity.PersonalDataActivity
import com.lorrorix.ehealth.activity.SettingsActivity
import com.lorrorix.ehealth.activity.WebViewActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiMyIndex
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil

import kotlinx.android.synthetic.main.fragment_mine.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的
 *
 */
class MineFragment : BaseFragment() {

    companion object {
        fun newInstance(): MineFragment {
            val fragment = MineFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    /**
     * Assigned in onCreate and needed again in onDestroy to unregister the same receiver instance.
     */
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                onRefresh()
            }
        }
        // The filter's action is javaClass.simpleName, for this class MineFragment, so senders
        // must use that exact action string.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mToolbar.title = "我的"
        mToolbar.setTitleTextColor(resources.getColor(R.color.white))

        llPersonalData.setOnClickListener {
            PersonalDataActivity.start(activity!!)
        }

        // This call starts the request before the remaining listeners are set; its result arrives
        // later through the callback.
        onRefresh()

        llSetUpThe.setOnClickListener {
            SettingsActivity.start(activity!!)
        }

        llWarning.setOnClickListener {
            HealthWarningValueActivity.start(activity!!)
        }

        llHelp.setOnClickListener {
            FeedbackActivity.start(activity!!)
        }

        llHealthReport.setOnClickListener {
            HealthReportActivity.start(activity!!)
        }

        llDetectionReminder.setOnClickListener {
            HealthTestingReminderActivity.start(activity!!)
        }
    }

    override fun onRefresh() {
        RetrofitHelper
                .service(ApiMineService::class.java)
                .getMyIndex()
                .enqueue(object : Callback<ApiMyIndex> {
                    // Network or conversion failures land here with only a generic failure tip,
                    // and the views are left as they were.
                    override fun onFailure(call: Call<ApiMyIndex>?, t: Throwable?) {
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiMyIndex>?, response: Response<ApiMyIndex>?) {
                        try {
                            // response!! or body()!! throws when there is no body, for instance on
                            // a non-2xx reply, and the catch then shows the generic error toast.
                            val body = response!!.body()!!
                            // type marks success; on false the server's msg is shown and the views
                            // are not changed.
                            if (body.type) {
                                llIndent.setOnClickListener {
                                    // The !! on the url runs when the row is clicked, not here, so
                                    // a null url is not caught by this try.
                                    WebViewActivity.start(activity!!, body.orderListUrl!!)
                                }
                                llAddress.setOnClickListener {
                                    WebViewActivity.start(activity!!, body.myAddressUrl!!)
                                }
                                tvUserName.text = body.infoJson!!.relName
                                RetrofitHelper.circleBitmap(body.infoJson!!.smallPic!!, ivHeadPortrait)
                            } else ToastUtils.showShort(body.msg)
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }
}
