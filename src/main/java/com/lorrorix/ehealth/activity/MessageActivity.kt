/*
 * Shows the user's server-side message list in a pull-to-refresh RecyclerView. It lets the user
 * clear every message, delete one with a long press, or tap one to mark it read and open a related
 * screen. onCreate wires up the views and then calls onRefresh, which fetches page 1, stores the
 * result in `list` and tells ListAdapter to redraw; the adapter reads `list` on every bind. The
 * clear, delete and mark-read calls each call onRefresh again once a response arrives without
 * throwing, so the rows and unread dots follow the server. evBase switches the screen between
 * loading, content, empty and retry states.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.PhysicalTestFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiMsgList
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import com.lorrorix.ehealth.view.exception.ExceptionBaseViewHolder
import com.pritatia.android.LBroadcast
import kotlinx.android.synthetic.main.activity_message.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Starts as null and is only replaced by a non-empty server list. An empty, failed or thrown
     * response leaves the previous items in place and only changes which evBase view is shown.
     */
    var list: List<ApiMsgList.DataArray>? = null


    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MessageActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initView()
        // Loads the list as soon as the screen opens. The swipe layout is not refreshing at this
        // point, so onRefresh shows the full loading view.
        onRefresh()
    }

    private fun initView() {
        swipeRefreshLayout.setOnRefreshListener(this)
        // The retry and refresh action in the exception view reruns the same fetch as a pull-down.
        evBase.setHolder(ExceptionBaseViewHolder(this)).setOnClickRefresh { onRefresh() }
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = ListAdapter()
        initToolbar("消息")
    }

    /**
     * Reuses the save menu's single item and retitles it as the clear-all action.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        menu?.findItem(R.id.action_save)?.title = "清空消息"
        menu?.findItem(R.id.action_save)?.setOnMenuItemClickListener {
            // Asks for confirmation first. The negative button runs clearMessage and the positive
            // button does nothing.
            AlertDialog.Builder(this)
                    .setMessage("是否清空消息列表?")
                    .setNegativeButton("清空") { _, _ ->
                        clearMessage()
                    }
                    .setPositiveButton("取消") { _, _ ->

                    }.create().show()
            // Returning true marks the click as handled.
            return@setOnMenuItemClickListener true
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun clearMessage() {
        // The blocking progress dialog is dismissed first in both callbacks, so it never stays on
        // screen after the call ends.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(ApCheckApiService::class.java)
                .clearMsg()
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                        dialog.dismiss()
                        try {
                            // The server's own msg is shown only on success. onRefresh still runs
                            // either way, unless something above it throws.
                            if (RetrofitHelper.isSuccess(response)) {
                                ToastUtils.showShort(response.body()!!.msg)
                            }
                            onRefresh()
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }


    override fun onRefresh() {
        // For a pull-down, the swipe spinner is already visible, so the full-screen loading view
        // is shown only for programmatic or retry refreshes.
        if (!swipeRefreshLayout.isRefreshing) {
            evBase.showLoadingView()
        }
        // Sends a refresh command keyed by PhysicalTestFragment's simple class name, so that page
        // reloads whenever this list does.
        LBroadcast.send(PhysicalTestFragment::class.java.simpleName, LBroadcast.CMD.REFRESH)//刷新健康检查页面

        // Only page 1 is ever requested; there is no paging beyond it.
        RetrofitHelper.service(ApCheckApiService::class.java)
                .getMsgList(1)
                .enqueue(object : Callback<ApiMsgList> {
                    override fun onFailure(call: Call<ApiMsgList>, t: Throwable) {
                        // Stopping the spinner in both callbacks keeps a pull-down from spinning
                        // forever.
                        swipeRefreshLayout.isRefreshing = false
                        evBase.showRetryView()
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiMsgList>, response: Response<ApiMsgList>) {
                        swipeRefreshLayout.isRefreshing = false
                        try {
                            if (RetrofitHelper.isSuccess(response)) {
                                // A null body, a null dataArray and an empty array all give false
                                // here, so all three show the empty view.
                                if (response.body()?.dataArray?.isNotEmpty() == true) {
                                    list = response.body()!!.dataArray!!
                                    evBase.showContentView()
                                    // The adapter holds no copy of its own; it reads `list`
                                    // directly, so this redraw is what makes the new items appear.
                                    rvList.adapter!!.notifyDataSetChanged()
                                } else {
                                    evBase.showEmptyView()
                                }
                            } else {
                                evBase.showRetryView()
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                            // Any exception thrown while handling the response leaves the user on
                            // the retry view.
                            evBase.showRetryView()
                        }
                    }
                })
    }

    /**
     * An inner class, so it can read the activity's `list`, layoutInflater and onRefresh.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_notification, parent, false))
        }

        override fun getItemCount(): Int {
            // Returns 0 while `list` is null, so no bind happens before the first successful load.
            return if (list == null) 0 else list!!.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            holder.itemView.apply {
                // The `!!` holds because getItemCount is 0 whenever `list` is null.
                val item = list!![position]
                findViewById<TextView>(R.id.name).text = item.title
                findViewById<TextView>(R.id.time).text = item.createTime
                findViewById<TextView>(R.id.info).text = item.subTitle
                // A null smallPic is passed on as an empty string.
                RetrofitHelper.bitmap(item.smallPic ?: "", findViewById(R.id.image))
                //消息是否已读
                if (item.isRead != 0) {
                    // Only isRead == 0 counts as unread and shows the dot; any other value hides
                    // it.
                    findViewById<ImageView>(R.id.ivDot).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.ivDot).visibility = View.VISIBLE
                }
                //点击事件
                setOnClickListener {
                }
                // Long press confirms and then deletes by msgId. The `!!` throws if msgId is null.
                setOnLongClickListener {
                    AlertDialog.Builder(this@MessageActivity)
                            .setMessage("是否删除此消息")
                            .setNegativeButton("删除") { _, _ ->
                                delMessage(item.msgId!!)
                            }
                            .setPositiveButton("取消") { _, _ ->

                            }.create().show()
                    return@setOnLongClickListener true
                }
                // Dispatches the tap on msgCode, and the `!!` throws during bind if msgCode is
                // null. Codes 1301 to 1305 each open a measurement history screen; for example,
                // 1303 opens blood lipids. Any other code opens item.url in WebViewActivity when
                // it is non-empty, and otherwise the tap only marks the message read. Because
                // views are recycled, every branch sets its own click listener and replaces the
                // one from the earlier bind.
                when (item.msgCode!!) {
                    in 1301..1305 -> {
                        when (item.msgCode) {
                            1301 -> {
                                setOnClickListener {
                                    if (item.isRead == 0) {
                                        // setRead is asynchronous and is only sent for unread
                                        // items. Navigation starts at once, without waiting for
                                        // the server.
                                        setRead(item.msgId!!)
                                    }
                                    BloodPressureHistoricalDataActivity.start(this@MessageActivity)
                                }
                            }
                            1302 -> {
                                setOnClickListener {
                                    if (item.isRead == 0) {
                                        setRead(item.msgId!!)
                                    }
                                    BloodSugarHistoricalDataActivity.start(this@MessageActivity)
                                }
                            }
                            1303 -> {
                                setOnClickListener {
                                    if (item.isRead == 0) {
                                        setRead(item.msgId!!)
                                    }
                                    BloodLipidsHistoricalDataActivity.start(this@MessageActivity)
                                }
                            }
                            1304 -> {
                                setOnClickListener {
                                    if (item.isRead == 0) {
                                        setRead(item.msgId!!)
                                    }
                                    BodyFatHistoricalDataActivity.start(this@MessageActivity)
                                }
                            }
                            1305 -> {
                                setOnClickListener {
                                    if (item.isRead == 0) {
                                        setRead(item.msgId!!)
                                    }
                                    UricAcidHistoricalDataActivity.start(this@MessageActivity)
                                }
                            }
                        }
                    }
                    else -> {
                        // A null url and an empty url are treated the same: neither opens a page.
                        if (item.url?.isNotEmpty() == true) {
                            setOnClickListener {
                                if (item.isRead == 0) {
                                    setRead(item.msgId!!)
                                }
                                WebViewActivity.start(this@MessageActivity, item.url!!)
                            }
                        } else {
                            setOnClickListener {
                                if (item.isRead == 0) {
                                    setRead(item.msgId!!)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Deletes one message behind a progress dialog, then reloads the whole list rather than
         * removing the row locally.
         */
        private fun delMessage(msgId: Int) {
            val dialog = DialogUtils.showProgressDialog(this@MessageActivity, "请稍候")
            RetrofitHelper.service(ApCheckApiService::class.java)
                    .delMsg(msgId)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                            dialog.dismiss()
                            TipsUtil.showFailure()
                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                            dialog.dismiss()
                            try {
                                if (RetrofitHelper.isSuccess(response)) {
                                    // Shows the server's msg on success. The reload below also
                                    // runs on a non-success response.
                                    ToastUtils.showShort(response.body()!!.msg)
                                }
                                onRefresh()
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
        }

        /**
         * Marks one message read without a progress dialog. The result of isSuccess is discarded,
         * so the list reloads after any response that doesn't throw, and the reload updates the
         * unread dot.
         */
        private fun setRead(msgId: Int) {
            RetrofitHelper.service(ApCheckApiService::class.java)
                    .setRead(msgId)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                            // A network failure shows the generic failure tip and does not
                            // refresh, so the dot stays until the next reload.
                            TipsUtil.showFailure()
                            XLog.w("", t)
                        }

                        override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                            try {
                                RetrofitHelper.isSuccess(response)
                                onRefresh()
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
        }
    }
}
