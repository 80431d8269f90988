/*
 * Shows the user's health-test reminders in a pull-to-refresh list and lets them add, edit, delete
 * and switch each reminder on or off. onRefresh is the one load path: it fetches the list from
 * ApiMineService, stores it in dataArray and tells ListAdapter to redraw, while evBase switches
 * between the loading, content and retry views. The adapter reads dataArray on every bind, and
 * every switch toggle ends in another onRefresh, so the switches are redrawn from the server's
 * data after each change. Deleting asks for confirmation and then broadcasts a refresh command
 * under this class's simple name.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiRemindList
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import com.lorrorix.ehealth.view.exception.ExceptionBaseViewHolder
import com.pritatia.android.LBroadcast
import kotlinx.android.synthetic.main.activity_health_testing_reminder.*
import kotlinx.android.synthetic.main.item_health_testing_reminder.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HealthTestingReminderActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, HealthTestingReminderActivity::class.java))
        }
    }

    /**
     * Null until the first successful load; after that, each successful load replaces it whole,
     * and ListAdapter reads it directly for row counts and binds.
     */
    var dataArray: List<ApiRemindList.DataArray>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_testing_reminder)
        initToolbar("健康检测提醒")
        initView()
        // The first load runs through onRefresh directly; the swipe layout isn't refreshing yet,
        // so the full loading view is shown.
        onRefresh()
    }

    private fun initView() {
        //侧滑刷新
        swipeRefreshLayout.setOnRefreshListener(this)
        //异常视图
        evBase.setHolder(ExceptionBaseViewHolder(this@HealthTestingReminderActivity))
        // A tap on the retry view runs the same load as a pull.
        evBase.holder.setOnClickRefresh { onRefresh() }
        //新增
        tvAddReminder.setOnClickListener { HealthTestingReminderAddActivity.start(this) }
        //列表
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
    }

    override fun onRefresh() {
        // During a pull the swipe spinner already shows progress, so the loading view is used only
        // for loads started some other way, such as the first load or a retry.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        RetrofitHelper.service(ApiMineService::class.java)
                .getCheckRemindList()
                .enqueue(object : Callback<ApiRemindList> {
                    override fun onFailure(call: Call<ApiRemindList>, t: Throwable) {
                        // The spinner is stopped on both outcomes so that a failed pull doesn't
                        // leave it spinning.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                    }

                    override fun onResponse(call: Call<ApiRemindList>, response: Response<ApiRemindList>) {
                        swipeRefreshLayout.isRefreshing = false
                        // On a non-success response, the previous dataArray and its rows stay as
                        // they are behind the retry view.
                        if (RetrofitHelper.isSuccess(response)) {
                            val body = response.body()!!
                            evBase.showContentView()
                            // An empty list is stored too, so the last reminder deleted leaves no row
                            dataArray = body.dataArray
                            rvList.adapter!!.notifyDataSetChanged()
                        } else {
                            evBase.showRetryView()
                        }
                    }
                })
    }

    private fun delete(remindId: Int) {
        // No request is sent until the user confirms; cancel only closes the dialog.
        AlertDialog.Builder(this@HealthTestingReminderActivity)
                .setMessage("是否要删除当前记录")
                .setPositiveButton("删除") { _, _ ->
                    RetrofitHelper.service(ApiMineService::class.java)
                            .delCheckRemind(remindId)
                            .enqueue(object : Callback<ApiGeneral> {
                                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                    TipsUtil.showFailure()
                                }

                                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                                    // Runs for any HTTP response without checking isSuccess; this
                                    // method doesn't reload the list itself but broadcasts a
                                    // refresh command keyed by the class's simple name.
                                    LBroadcast.send(HealthTestingReminderActivity::class.java.simpleName, LBroadcast.CMD.REFRESH)
                                }
                            })
                }
                .setNegativeButton("取消", null)
                .create().show()
    }

    /**
     * Inner, so rows can read the activity's dataArray and call delete and onRefresh.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_health_testing_reminder, parent, false))
        }

        /**
         * Shows zero rows until a load stores a list.
         */
        override fun getItemCount(): Int = if (dataArray == null) 0 else dataArray!!.size

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            // position is bounded by getItemCount on the same dataArray, so the list is non-null
            // and the index is in range here.
            val array = dataArray!![position]
            holder.itemView.apply {
                holder.itemView.tvTime.text = array.remindTime
                var remindType = array.remindType!!
                // Each digit code is swapped for its label in turn, and any separators are kept,
                // so "1,3" becomes "血糖,血脂" (blood sugar, blood lipids); the labels contain no
                // digits, so later replacements never change earlier output.
                remindType = remindType.replace("1", "血糖")
                remindType = remindType.replace("2", "尿酸")
                remindType = remindType.replace("3", "血脂")
                remindType = remindType.replace("4", "血压")
                remindType = remindType.replace("5", "体脂")
                var remindLoop = array.remindLoop!!
                // Weekdays 1 to 7 (Monday to Sunday) use the same scheme, so "15" becomes "周一周五".
                remindLoop = remindLoop.replace("1", "周一")
                remindLoop = remindLoop.replace("2", "周二")
                remindLoop = remindLoop.replace("3", "周三")
                remindLoop = remindLoop.replace("4", "周四")
                remindLoop = remindLoop.replace("5", "周五")
                remindLoop = remindLoop.replace("6", "周六")
                remindLoop = remindLoop.replace("7", "周日")
                holder.itemView.tvContent.text = "$remindType $remindLoop"
                //复用时先移除旧监听，避免设置状态时触发上一条记录的请求
                switch1.setOnCheckedChangeListener(null)
                switch1.isChecked = array.remindStatus == 1
                // Returning true consumes the long press, so the row's click, which opens the
                // editor, doesn't also fire.
                setOnLongClickListener {
                    delete(array.remindId!!)
                    true
                }
                // Opens the add screen with this record passed in, so the same screen edits it.
                setOnClickListener { HealthTestingReminderAddActivity.start(this@HealthTestingReminderActivity, array) }
                // The new status is read from the switch itself (1 on, 0 off); on success or
                // failure the list is reloaded, so after a failed change the switch is redrawn
                // from the server's stored status.
                switch1.setOnCheckedChangeListener { _, _ ->
                    RetrofitHelper.service(ApiMineService::class.java)
                            .setRemindStatus(array.remindId!!,if (switch1.isChecked) 1 else 0)
                            .enqueue(object : Callback<ApiGeneral> {
                                override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                    TipsUtil.showFailure()
                                    onRefresh()
                                }

                                override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                                    onRefresh()
                                }
                            })
                }
            }
        }
    }
}
