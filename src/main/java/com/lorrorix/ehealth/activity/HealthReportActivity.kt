/*
 * Shows the signed-in user's health check report for a date range, defaulting to the last 30 days.
 * onRefresh sends the range to the server, and setData fills the profile header and then each
 * reading group. The range fields are shared by the calendar dialog and onRefresh, and are changed
 * only when the dialog is confirmed. Reading rows are found by building view id names from a group
 * number, so setItem, show3 and the reset loop rely on the layout's naming pattern of tvNx0 to
 * tvNx3 and ivN.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blankj.utilcode.util.ToastUtils
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiHealthReport
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.view.exception.ExceptionBaseViewHolder
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_health_report.*
import kotlinx.android.synthetic.main.dialog_calendar.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HealthReportActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    //筛选时间
    var endDate: String = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))

    /**
     * The L makes the product Long: 30 days is 2,592,000,000 ms, which is more than Int can hold.
     */
    var startDate: String =
        SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000))

    /**
     * onRefresh is called directly, so the first request uses the default range and no pull
     * gesture is needed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_report)
        initToolbar("健康检测报告")
        initView()
        onRefresh()
    }

    private fun initView() {
        evBase.holder = ExceptionBaseViewHolder(this)
        // The error view's retry reuses the same request with the current range.
        evBase.holder.setOnClickRefresh { onRefresh() }

        //正常值参考标准点击
        tv11x30.setOnClickListener {
            BodyFatReferenceActivity.start(this)
        }
        tv12x30.setOnClickListener {
            BodyFatReferenceActivity.start(this)
        }

        //筛选时间
        llScreeningTime.setOnClickListener {
            // A new dialog view is built on every tap, so no calendar state carries over from an
            // earlier opening.
            val view = layoutInflater.inflate(R.layout.dialog_calendar, null)
            //按范围选择
            view.calendarView.selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
            view.calendarView.selectionColor = resources.getColor(R.color.colorPrimary)
            //默认选中的时间
            var startTime = startDate
            var endTime = endDate
            // dates holds every day in the chosen range, both ends included, so 31 entries means
            // 31 days.
            view.calendarView.setOnRangeSelectedListener { widget, dates ->
                if (dates.size > 31) {
                    ToastUtils.showShort("最多只能选择31天")
                    widget.clearSelection()
                } else {
                    // The +1 turns the calendar's zero-based month into a 1-based one, padded to
                    // the yyyy-MM-dd form. For example, month 0, day 5 gives "-01-05".
                    startTime =
                        String.format("%04d-%02d-%02d", dates.first().year, dates.first().month + 1, dates.first().day)
                    endTime =
                        String.format("%04d-%02d-%02d", dates.last().year, dates.last().month + 1, dates.last().day)
                    view.tvTips.text = "$startTime 至 $endTime"
                }
            }

            // A single tap shows only the start day with an open end until the range is complete.
            // This text is not zero-padded.
            view.calendarView.setOnDateChangedListener { widget, date, selected ->
                if (selected) {
                    view.tvTips.text = "${date.year}-${date.month + 1}-${date.day} 至 "

                }
            }
            AlertDialog.Builder(this)
                .setTitle("请选择时间范围(最多31天)")
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val sDate = view.calendarView.selectedDates
                    // With nothing selected or a single tapped day, the earlier range and data
                    // stay as they were.
                    if (sDate.size < 2) {
                        ToastUtils.showShort("请选择时间范围")
                    } else {
                        // These are the last valid range from the listener. A range cleared for
                        // being too long leaves fewer than 2 selected dates and is rejected above.
                        startDate = startTime
                        endDate = endTime
                        onRefresh()
                        // The label changes right away, while the request it starts completes
                        // later.
                        tvScreeningTime.text = "$startDate 至 $endDate"
                    }
                }
                .create().show()
        }
        // Sets the label for the default range before any data arrives.
        tvScreeningTime.text = "$startDate 至 $endDate"
    }

    /**
     * Also serves as the swipe-refresh callback. Each call builds a new request from the current
     * startDate and endDate.
     */
    override fun onRefresh() {
        val call = RetrofitHelper.service(ApiMineService::class.java).getMyHealthReport(startDate, endDate)
        call.enqueue(object : Callback<ApiHealthReport> {
            override fun onFailure(call: Call<ApiHealthReport>, t: Throwable) {
                // On failure only a toast appears, and whatever the screen showed before stays on
                // it.
                ToastUtils.showShort("访问服务器错误")
            }

            override fun onResponse(call: Call<ApiHealthReport>, response: Response<ApiHealthReport>) {
                runOnUiThread {
                    if (RetrofitHelper.isSuccess(response)) setData(response.body()!!)
                }
            }

        })

    }

    private fun setData(body: ApiHealthReport) {
        // The profile header is filled before the empty check, so it shows even when the range has
        // no readings.
        tvName.text = body.dataJson!!.relName
        RetrofitHelper.circleBitmap(body.dataJson!!.smallPic!!, ivHead)

        tvAge.text = body.dataJson!!.age.toString()
        tvHeight.text = body.dataJson!!.height.toString()
        tvWeight.text = body.dataJson!!.weight.toString()

        // A null list and an empty list both count as empty, because the comparison is false only
        // when isEmpty() returns false.
        if (body.dataJson!!.dataArray?.isEmpty() != false) {
            evBase.showEmptyView()
            return
        }
        // Shown again after an empty range
        evBase.showContentView()
        // Every group is emptied first, so a kind with no reading in this range shows none
        for (i in 1..12) {
            // Names with no matching view in the layout lead to a null lookup, which ?. skips.
            resources.getIdentifier("tv${i}x1", "id", packageName).let { findViewById<TextView>(it) }?.text = ""
            resources.getIdentifier("tv${i}x2", "id", packageName).let { findViewById<TextView>(it) }?.text = ""
            resources.getIdentifier("iv$i", "id", packageName).let { findViewById<ImageView>(it) }?.visibility = View.GONE
        }

        // Each itemType is mapped to layout group numbers. Types 1 and 2 use groups 1 and 2. Type
        // 4 uses groups 8 onward, so three entries go to 8, 9 and 10. Type 5 uses groups 11
        // onward.
        body.dataJson!!.dataArray!!.forEach { item ->
            when (item!!.itemType) {
                1 -> {
                    setItem(item.itemType!!.toString(), item.subArray!![0]!!)
                }
                2 -> {
                    setItem(item.itemType!!.toString(), item.subArray!![0]!!)
                }
                3 -> {
                    // With several entries, type 3 fills groups 3, 4, 5 and so on. With one entry
                    // it goes to group 7, since 3 + 4 = 7.
                    val count = item.subArray!!.size
                    if (count > 1) {
                        show3(true)
                        for (i in 0 until count) {
                            setItem((3 + i).toString(), item.subArray!![i]!!)
                        }
                    } else {
                        show3(false)
                        setItem((item.itemType!! + 4).toString(), item.subArray!![0]!!)
                    }
                }
                4 -> {
                    for (i in 0 until item.subArray!!.size) {
                        setItem((8 + i).toString(), item.subArray!![i]!!)
                    }
                }
                5 -> {
                    for (i in 0 until item.subArray!!.size) {
                        setItem((11 + i).toString(), item.subArray!![i]!!)
                    }
                }
            }
        }
    }


    /**
     * Switches between two layouts for type 3: the rows tv3 to tv6 with the xz03 views, or the
     * single row tv7 with the xz04 views. Each branch sets every one of these views, so the result
     * does not depend on the previous call.
     */
    fun show3(isShow: Boolean) {
        if (isShow) {
            for (j in 0..10) {
                resources.getIdentifier("xz03x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.VISIBLE
                resources.getIdentifier("xz04x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.GONE
            }
            for (i in 3..6) {
                for (j in 1..3) {
                    resources.getIdentifier("tv${i}x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.VISIBLE
                }
            }
            for (i in 1..3) {
                resources.getIdentifier("tv7x$i", "id", packageName).let { findViewById<View>(it) }?.visibility = View.GONE
            }
        } else {
            for (j in 0..10) {
                resources.getIdentifier("xz03x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.GONE
                resources.getIdentifier("xz04x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.VISIBLE
            }
            for (i in 3..6) {
                for (j in 1..3) {
                    resources.getIdentifier("tv${i}x$j", "id", packageName).let { findViewById<View>(it) }?.visibility = View.GONE
                }
            }
            for (i in 1..3) {
                resources.getIdentifier("tv7x$i", "id", packageName).let { findViewById<View>(it) }?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * i is the group number that goes into the view id names: x0 holds the name, x1 the value, x2
     * the check time, x3 the normal value, and ivi the arrow.
     */
    private fun setItem(i: String, subArray: ApiHealthReport.DataJson.DataArray.SubArray) {
        resources.getIdentifier("tv${i}x0", "id", packageName).let { findViewById<TextView>(it) }?.text = subArray.subName
        val tv1 = resources.getIdentifier("tv${i}x1", "id", packageName).let { findViewById<TextView>(it) }
        tv1?.text= subArray.dataValue
        val iv=resources.getIdentifier("iv$i", "id", packageName).let { findViewById<ImageView>(it) }
        resources.getIdentifier("tv${i}x3", "id", packageName).let { findViewById<TextView>(it) }?.text = subArray.normalValue
        resources.getIdentifier("tv${i}x2", "id", packageName).let { findViewById<TextView>(it) }?.text = subArray.checkTime
        // Every branch sets both the arrow and the value color, so views reused after a refresh
        // keep nothing from an earlier reading.
        when (subArray.dataStatus) {
            //1代表偏低，2代表正常，3代表偏高
            1 -> {
                //偏低
                iv?.visibility = View.VISIBLE
                iv?.setImageResource(R.drawable.ic_arrow_downward_red_24dp)
                tv1?.setTextColor(resources.getColor(R.color.abnormal))
            }
            3 -> {
                //偏高
                iv?.visibility = View.VISIBLE
                iv?.setImageResource(R.drawable.ic_arrow_upward_red_24dp)
                tv1?.setTextColor(resources.getColor(R.color.abnormal))
            }
            2 -> {
                //正常
                iv?.visibility = View.GONE
                tv1?.setTextColor(resources.getColor(R.color.normal))
            }
            else -> {
                //无状态
                iv?.visibility = View.GONE
                tv1?.setTextColor(resources.getColor(R.color.textSecondary))
            }
        }
    }

    companion object {
        /**
         * Starts the screen with no extras, so it always opens on the default 30-day range.
         */
        fun start(context: Context) {
            val intent = Intent(context, HealthReportActivity::class.java)
            context.startActivity(intent)
        }
    }
}
