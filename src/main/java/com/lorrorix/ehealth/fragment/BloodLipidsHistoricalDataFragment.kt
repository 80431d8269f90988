/*
 * Shows blood lipid records, for one day or for a date range, as both a line chart and a list, for
 * one of four measures picked with a radio group. The two dates come in through the arguments
 * bundle, and endDate decides which query onRefresh sends through the Retrofit service. Each
 * successful response replaces dataArray, notifies the list adapter and then rebuilds the chart,
 * so both views read the same array and the same type. A change of radio button and a local
 * broadcast both trigger another fetch. The broadcast receiver is registered in onViewCreated and
 * unregistered in onDestroyView.
 */
package com.lorrorix.ehealth.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.BloodLipidsManualActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiXueZhiDataByDay
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import kotlinx.android.synthetic.main.fragment_blood_lipids_historical_data.*
import kotlinx.android.synthetic.main.item_history_bg.view.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own swipe-to-refresh listener, so a pull gives the same fetch as a radio change or a
 * broadcast.
 */
class BloodLipidsHistoricalDataFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreate from the arguments; reading it earlier throws.
     */
    lateinit var startDate: String
    /**
     * Null means single-day mode, and this also decides how setChartData lays out the x axis.
     */
    var endDate: String? = null
    /**
     * Picks which value and status fields of each record the chart and the list read; values other
     * than 1 to 4 give no chart points and an empty value cell.
     */
    var type = 1//1.TC,2.TG,3.HDL-C,4.LDL-C
    /**
     * Replaced as a whole by each response, never appended to, and read live by ListAdapter.
     */
    var dataArray: List<ApiXueZhiDataByDay.DataArrayBean> = mutableListOf()

    companion object {
        // Puts the dates into the arguments bundle, which onCreate reads back.
        fun newInstance(startDate: String, endDate: String?): BloodLipidsHistoricalDataFragment {
            val args = Bundle()
            args.putString("startDate", startDate)
            args.putString("endDate", endDate)
            val fragment = BloodLipidsHistoricalDataFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was built without arguments, and the string template
        // turns a missing startDate into the text "null" instead of failing.
        startDate = "${arguments!!.getString("startDate")}"
        // A missing key leaves endDate null, which means single-day mode.
        endDate = arguments!!.getString("endDate")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blood_lipids_historical_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this@BloodLipidsHistoricalDataFragment)
        rvList.layoutManager = LinearLayoutManager(activity)
        // The adapter takes no list of its own; it reads dataArray through the enclosing fragment.
        rvList.adapter = ListAdapter()
        // Axis style and label count are set once here, while setChartData changes only the
        // formatter, the bounds and the data.
        initChart()
        onRefresh()
        // Each change fetches again from the server instead of redrawing the cached dataArray; an
        // unknown id leaves type as it was and fetches nothing.
        rg.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb1 -> {
                    type = 1
                    onRefresh()
                }
                R.id.rb2 -> {
                    type = 2
                    onRefresh()
                }
                R.id.rb3 -> {
                    type = 3
                    onRefresh()
                }
                R.id.rb4 -> {
                    type = 4
                    onRefresh()
                }
            }
        }
        // The action is the fragment's simple class name, so only an Intent sent with that exact
        // action refreshes this page.
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadcastReceiver, IntentFilter(this@BloodLipidsHistoricalDataFragment.javaClass.simpleName))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistered together with the view, because onReceive calls onRefresh, which touches
        // the view's widgets.
        LocalBroadcastManager.getInstance(activity!!)
            .unregisterReceiver(broadcastReceiver)
    }

    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onRefresh()
        }
    }

    override fun onRefresh() {
        // The spinner stays on until one of the callbacks in getDay or getDate turns it off.
        swipeRefreshLayout.isRefreshing = true
        // A null endDate selects single-day mode; setChartData makes the same test to choose
        // between a time-of-day axis and a per-record axis.
        if (endDate == null) {
            getDay()
        } else {
            getDate()
        }
    }

    /**
     * Needs a non-null endDate; onRefresh calls it only in that case.
     */
    fun getDate() {
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getXueZhiDataByTime(startDate, endDate!!)
            .enqueue(object : Callback<ApiXueZhiDataByDay> {
                override fun onFailure(call: Call<ApiXueZhiDataByDay>?, t: Throwable?) {
                    // The user may have left the page before the answer came: its view is gone then.
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiXueZhiDataByDay>?, response: Response<ApiXueZhiDataByDay>?) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    // A null response, body or dataArray, as when the server answers with an error
                    // status, throws here and is caught, so the old data and chart stay in place
                    // and a toast is shown.
                    try {
                        val day = response!!.body()!!
                        dataArray = day.dataArray!!
                        rvList.adapter!!.notifyDataSetChanged()
                        setChartData()
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }

    /**
     * Same callback handling as getDate, but it queries only the one day given by startDate.
     */
    private fun getDay() {
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getXueZhiDataByDay(startDate)
            .enqueue(object : Callback<ApiXueZhiDataByDay> {
                override fun onFailure(call: Call<ApiXueZhiDataByDay>?, t: Throwable?) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiXueZhiDataByDay>?, response: Response<ApiXueZhiDataByDay>?) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    try {
                        val day = response!!.body()!!
                        dataArray = day.dataArray!!
                        rvList.adapter!!.notifyDataSetChanged()
                        setChartData()
                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }

    /**
     * Builds one data set from dataArray for the current type: in day mode x is the time of day in
     * seconds, in range mode x is the record's index.
     */
    fun setChartData() {
        // An empty result leaves an empty chart.
        if (dataArray.isEmpty()) {
            lcHistory.data = null
            lcHistory.invalidate()
            return
        }
        val dataList = ArrayList<Entry>()
        if (endDate == null) {
            for (it in dataArray) {
                try {
                    // A record whose time or chosen value can't be read is logged and skipped, so
                    // the chart can have fewer points than the list.
                    val timeDate =
                        TimeUtils.string2Date(it.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm"))
                    val time = Calendar.getInstance()
                    time.time = timeDate
                    // Seconds since midnight; the pattern has no seconds, so that part is always
                    // 0. For example 14:30 gives 30*60 + 14*3600 = 52200.
                    val value = time.get(Calendar.SECOND) + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.HOUR_OF_DAY) * 60 * 60
                    dataList.add(
                        Entry(
                            value.toFloat(),
                            when (type) {
                                // For any other type the when yields null and the !! below throws,
                                // so every record is skipped and the chart ends up empty.
                                1 -> {
                                    it.tcValue!!.toFloat()
                                }
                                2 -> {
                                    it.tgValue!!.toFloat()
                                }
                                3 -> {
                                    it.hdlCValue!!.toFloat()
                                }
                                4 -> {
                                    it.ldlCValue!!.toFloat()
                                }
                                else -> null
                            }!!
                        )
                    )
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
            // Turns seconds back into hours and minutes: 52200/3600 = 14.5, truncated to 14, and
            // 52200/60 % 60 = 30, so the label is "14:30".
            lcHistory.xAxis.setValueFormatter { value, axis ->
                String.format("%02d:%02d", (value / 60 / 60).toInt(), (value / 60 % 60).toInt())
            }
            // The axis is fixed to a whole day whatever the data, so the five forced labels fall
            // at 00:00, 06:00, 12:00, 18:00 and, for 86400, "24:00".
            lcHistory.xAxis.axisMaximum = (24 * 60 * 60).toFloat()
            lcHistory.xAxis.axisMinimum = 0f
        } else {
            // Indexed like dataArray, because each label is added before its entry; a record whose
            // value fails still keeps its label, which leaves a gap in the line instead of
            // shifting the labels that follow.
            val xLabels = ArrayList<String>()
            for (index in 0..(dataArray.size - 1)) {
                try {
                    val it = dataArray[index]
                    // Only month and day are kept, so two records from the same day get the same
                    // label.
                    xLabels.add(
                        TimeUtils
                            .millis2String(
                                TimeUtils.string2Millis(it.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm")),
                                SimpleDateFormat("MM-dd")
                            )
                    )
                    // x is the index, so the points are evenly spaced no matter how much time lies
                    // between records.
                    dataList.add(
                        Entry(
                            index.toFloat(),
                            when (type) {
                                1 -> {
                                    it.tcValue!!.toFloat()
                                }
                                2 -> {
                                    it.tgValue!!.toFloat()
                                }
                                3 -> {
                                    it.hdlCValue!!.toFloat()
                                }
                                4 -> {
                                    it.ldlCValue!!.toFloat()
                                }
                                else -> null
                            }!!
                        )
                    )
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
            // Forcing 5 labels can ask for fractional or out-of-range x values; those get an empty
            // label, as no record sits there.
            lcHistory.xAxis.setValueFormatter { value, axis ->
                if (value.toInt() >= 0 && value.toInt() + 1 <= xLabels.size && value.toInt().toFloat() == value) xLabels[value.toInt()] else ""
            }
        }
        // The label stays empty because initChart turns the legend off.
        val set1 = LineDataSet(dataList, "")
        set1.run {
            setCircleColor(activity!!.resources.getColor(R.color.colorPrimary))
            color = activity!!.resources.getColor(R.color.colorPrimary)
            setDrawCircleHole(false)
            valueTextSize = 12f
        }
        // Each call replaces the whole chart data set, so no points carry over from an earlier
        // type or date.
        lcHistory.data = LineData(set1)
        lcHistory.invalidate()
    }

    /**
     * Sets the style once: dragging is allowed, zooming is off, the right axis and the legend are
     * hidden, and the x axis is forced to exactly five labels.
     */
    fun initChart() {
        lcHistory.dragDecelerationFrictionCoef = 0.95f
        lcHistory.isDragEnabled = true//允许拖动
        lcHistory.isDoubleTapToZoomEnabled = false//禁止双击放大
        lcHistory.setScaleEnabled(false);//禁止缩放
        lcHistory.setDrawGridBackground(false)//禁止显示九宫格背景
        lcHistory.isHighlightPerDragEnabled = true//显示点击位置的虚线
        lcHistory.setPinchZoom(false)//关闭同步缩放
        lcHistory.setExtraOffsets(0f, 0f, 0f, 10f); //设置（左部、顶部、右部、底部）的偏移量
        lcHistory.legend.run {
            isEnabled = false
        }
        lcHistory.xAxis.run {
            textSize = 12f//字体大小
            textColor = Color.BLACK
            setDrawGridLines(true)//显示九宫格线
            setDrawAxisLine(true)//显示轴线
            position = XAxis.XAxisPosition.BOTTOM//x轴显示位置
            setLabelCount(5,true)//设置标签数量，强制性
            enableGridDashedLine(10f, 10f, 0f)//显示虚线
        }
        lcHistory.axisLeft.run {
            textColor = ColorTemplate.getHoloBlue()
            setDrawTopYLabelEntry(true)
            setDrawGridLines(false)//去掉左边的背景线
        }
        lcHistory.axisRight.run {
            isEnabled = false
        }
    }

    /**
     * An inner class, so it reads the fragment's dataArray and type directly and needs the notify
     * call after each response.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_history_bg, parent, false))
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val item = holder.itemView
            val bean = dataArray[position]
            // Shows the value string as the server sent it, while the chart parses the same string
            // into a float.
            item.tvBGVariable.text = when (type) {
                1 -> {
                    bean.tcValue
                }
                2 -> {
                    bean.tgValue
                }
                3 -> {
                    bean.hdlCValue
                }
                4 -> {
                    bean.ldlCValue
                }
                else -> null
            }
            item.tvTime.text = bean.recordTime
            val status = when (type) {
                1 -> {
                    bean.tcStatus
                }
                2 -> {
                    bean.tgStatus
                }
                3 -> {
                    bean.hdlCStatus
                }
                4 -> {
                    bean.ldlCStatus
                }
                else -> null
            }
            // Only status 2 counts as normal; null or any other value shows the abnormal icon and
            // text.
            if (status == null || status != 2) {
                item.ivState.setImageResource(R.mipmap.present_status5)
                item.tvState.text = "异常"
                // activity?.resources?...!! throws if the fragment is no longer attached when a
                // row is bound.
                item.tvState.setTextColor(activity?.resources?.getColor(R.color.abnormal)!!)
            } else {
                item.ivState.setImageResource(R.mipmap.present_status0)
                item.tvState.text = "正常"
                item.tvState.setTextColor(activity?.resources?.getColor(R.color.normal)!!)
            }
            // The same unit is shown for all four measures.
            item.tvUnit.text = "mmol/L"
            item.setOnClickListener {
                // Opens the manual entry screen with the tapped record.
                BloodLipidsManualActivity.start(activity!!, bean)
            }
        }
    }
}
