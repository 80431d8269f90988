/*
 * Loads blood sugar readings from a remote service and shows them both as a list and as a line
 * chart. If endDate was given, it loads a date range; if not, it loads a single day. onViewCreated
 * sets up pull-to-refresh, the list and the chart, starts the first load, and listens for a local
 * broadcast that triggers a reload. Every reload runs through onRefresh, which calls getDay or
 * getDate. Their callbacks replace dataArray, which both the adapter and setChartData read, then
 * redraw the list and chart. The callbacks return early once the view is gone, because the
 * synthetic view references would be null then.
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
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.BloodSugarManualActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiXueTangDataByDay
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import kotlinx.android.synthetic.main.fragment_blood_sugar_historical_data.*
import kotlinx.android.synthetic.main.item_history_bg.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 描述: 血糖 历史数据 Fragment
 */


class BloodSugarHistoricalDataFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         *
         * @param startDate 日期类型("2018-03-20 YYYY-MM-DD")
         * @param endDate 日期类型("2018-03-23 YYYY-MM-DD") 非必填<br/>
         * 如果 endDate 填写, 按时间段请求数据<br/>
         * 如果 endDate 为 null, 按日请求数据<br/>
         */
        fun newInstance(startDate: String, endDate: String?): BloodSugarHistoricalDataFragment {
            // Both values are stored in the arguments Bundle, so they survive fragment recreation,
            // and onCreate reads them back under the same keys.
            return BloodSugarHistoricalDataFragment().apply {
                arguments = Bundle().apply {
                    putString("startDate", startDate)
                    putString("endDate", endDate)
                }
            }
        }
    }

    /**
     * startDate is set only in onCreate, and reading it earlier throws because it is lateinit.
     */
    lateinit var startDate: String
    /**
     * endDate decides both which request runs and how the chart's x axis is built: null plots one
     * day by time of day, non-null plots one point per reading labelled with its month and day.
     */
    var endDate: String? = null

    /**
     * This list is shared by the adapter and setChartData. Each successful response replaces it
     * rather than appending to it. It starts empty, so the list shows no rows before the first
     * load.
     */
    var dataArray: List<ApiXueTangDataByDay.DataArrayBean> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was created without a Bundle. Wrapping getString in a
        // string template turns a missing startDate into the text "null" instead of a null value.
        this.startDate = "${arguments!!.getString("startDate")}"
        this.endDate = arguments!!.getString("endDate")
    }

    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onRefresh()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blood_sugar_historical_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this)
        rvList.layoutManager = LinearLayoutManager(activity)
        rvList.adapter = ListAdapter()
        initChart()
        onRefresh()
        // The action is this class's simple name, so a sender must use that exact string to
        // trigger onRefresh. Registration happens here and removal in onDestroyView, so the
        // receiver only works while the view exists.
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(broadcastReceiver, IntentFilter(this::class.java.simpleName))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a broadcast arriving after the view is destroyed would call onRefresh and
        // touch views that are null.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    override fun onRefresh() {
        // The spinner is switched on here and switched off again by whichever callback answers.
        swipeRefreshLayout.isRefreshing = true
        if (endDate == null) {
            getDay()
        } else {
            getDate()
        }
    }

    /**
     * It is an inner class so it can read the fragment's current dataArray and activity. It keeps
     * no copy of the rows, so replacing dataArray and calling notifyDataSetChanged is enough to
     * update it.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(
                layoutInflater.inflate(
                    R.layout.item_history_bg,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int  = dataArray.size

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            val bean = dataArray[position]
            itemView.tvBGVariable.setText(bean.dataValue)
            itemView.tvTime.text = bean.recordTime//"2019-07-10 10:00"
            // Only dataStatus 2 is shown as normal; every other value gets the abnormal icon, text
            // and colour.
            when (bean.dataStatus) {
                2 -> {
                    itemView.ivState.setImageResource(R.mipmap.present_status0)
                    itemView.tvState.text = "正常"
                    itemView.tvState.setTextColor(activity?.resources?.getColor(R.color.normal)!!)
                }
                else -> {
                    itemView.ivState.setImageResource(R.mipmap.present_status5)
                    itemView.tvState.text = "异常"
                    itemView.tvState.setTextColor(activity?.resources?.getColor(R.color.abnormal)!!)
                }
            }
            val timeType = bean.timeType
            // A timeType outside 1 to 4 leaves this empty, so the unit reads "mmol/L()".
            var sTimeType = ""
            when (timeType) {
                1 -> {
                    sTimeType = "空腹"
                }
                2 -> {
                    sTimeType = "餐前"
                }
                3 -> {
                    sTimeType = "餐后"
                }
                4 -> {
                    sTimeType = "睡前"
                }
            }
            itemView.tvUnit.text = "mmol/L($sTimeType)"
            // Tapping a row opens the manual entry screen with that row's bean.
            itemView.setOnClickListener {
                BloodSugarManualActivity.start(
                    this@BloodSugarHistoricalDataFragment.activity!!,
                    bean
                )
            }
        }
    }

    /**
     * This loads the range from startDate to endDate. endDate!! throws before any request is sent
     * if this is called while endDate is null; onRefresh only calls it when endDate is set.
     */
    fun getDate() {
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getXueTangDataTime(startDate, endDate!!)
            .enqueue(object : Callback<ApiXueTangDataByDay> {
                override fun onFailure(call: Call<ApiXueTangDataByDay>, t: Throwable) {
                    // The user may have left the page before the answer came: its view is gone then.
                    if (view == null) return
                    // On a network failure the old rows and chart stay as they were, and a generic
                    // failure tip is shown.
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<ApiXueTangDataByDay>,
                    response: Response<ApiXueTangDataByDay>
                ) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    // A missing body or dataArray throws at the !!, and the catch below handles
                    // it. The previous data then stays on screen and a toast is shown.
                    try {
                        val bean = response.body()!!
                        this@BloodSugarHistoricalDataFragment.dataArray = bean.dataArray!!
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
     * This loads the readings for startDate only. The callbacks match getDate's, except that the
     * spinner is cleared inside the try.
     */
    private fun getDay() {
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getXueTangDataByDay(this@BloodSugarHistoricalDataFragment.startDate)
            .enqueue(object : Callback<ApiXueTangDataByDay> {
                override fun onFailure(call: Call<ApiXueTangDataByDay>, t: Throwable) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<ApiXueTangDataByDay>, response: Response<ApiXueTangDataByDay>) {
                    if (view == null) return
                    try {
                        // Clearing the spinner before parsing stops it even when the body turns
                        // out to be missing.
                        swipeRefreshLayout.isRefreshing = false
                        val bean = response.body()!!
                        this@BloodSugarHistoricalDataFragment.dataArray = bean.dataArray!!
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
     * This rebuilds the chart entries from dataArray. It must run after dataArray is replaced and
     * while the view exists, because it reads lcHistory and activity!!.
     */
    fun setChartData() {
        // With no rows the chart is emptied.
        if (dataArray.isEmpty()) {
            lcHistory.data = null
            lcHistory.invalidate()
            return
        }
        val countList = arrayListOf<Entry>()
        // The x value is the number of seconds since midnight of the reading's time.
        if (endDate == null) {//按小时为x轴,仅当日
            dataArray.forEach {
                try {
                    val date =
                        TimeUtils.string2Date(it.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm"))
                    val c = Calendar.getInstance()
                    c.time = date
                    //以零点为原点,当日秒数作为x轴
                    val second = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
                    var sY = it.dataValue!!
                    var y = sY.toFloat()
                    countList.add(Entry(second.toFloat(), y))
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }
            lcHistory.xAxis.valueFormatter =
                IAxisValueFormatter { value, axis ->
                    val hour = (value / 60 / 60).toInt()
                    val minute = ((value / 60) % 60).toInt()
                    "%02d:%02d".format(hour, minute)
                }
            // Fixing the axis to 0 through 86400 makes it span the whole day, however few readings
            // there are.
            lcHistory.xAxis.axisMaximum = 86400f  //x轴最大值设置为24小时共86400s
            lcHistory.xAxis.axisMinimum = 0f
        } else {//按天为x轴
            val strDate = arrayListOf<String>()//月日
            val size = dataArray.size - 1
            // In range mode the x value is the reading's index. Readings are therefore evenly
            // spaced whatever the real time gaps, and two readings on the same day get two points
            // with the same label.
            for (i in 0..size) {
                try {
                    val bean = dataArray[i]
                    val sRecordTime = bean.recordTime
                    val sDate = TimeUtils.millis2String(
                        TimeUtils.string2Millis(sRecordTime, SimpleDateFormat("yyyy-MM-dd HH:mm")),
                        SimpleDateFormat("MM-dd"))
                    strDate.add(sDate.toString())
                    val float = bean.dataValue!!.toFloat()
                    countList.add(Entry(i.toFloat(), float))
                } catch (e: Exception) {
                    XLog.w("", e)
                }
            }

            lcHistory.xAxis.valueFormatter =
                IAxisValueFormatter { value, axis ->
                    if (value.toInt() < 0 || value.toInt() + 1 > strDate.size || value.toInt().toFloat() != value) {
                        return@IAxisValueFormatter ""
                    } else {
                        strDate[value.toInt()]
                    }
                }
        }

        //设置数据
        val lineDataSet = LineDataSet(countList, "")
        // activity!! throws if the fragment is no longer attached when this runs.
        lineDataSet.setCircleColor(activity!!.resources.getColor(R.color.colorPrimary))
        lineDataSet.color = activity!!.resources.getColor(R.color.colorPrimary)
        lineDataSet.valueTextSize = 12f
        lineDataSet.setDrawCircleHole(false)
        // Setting new data and calling invalidate redraws the chart with the entries just built.
        lcHistory.data = LineData(lineDataSet)
        lcHistory.invalidate()
    }

    /**
     * This is one-time styling, called from onViewCreated before any data arrives. The x axis
     * formatter and range are set later, in setChartData, because they depend on endDate.
     */
    fun initChart() {
        //设置一些属性
        lcHistory.dragDecelerationFrictionCoef = 0.95f
        lcHistory.setDragEnabled(true)
        lcHistory.setDoubleTapToZoomEnabled(false) //禁用双击缩放
        lcHistory.setScaleEnabled(false)
        lcHistory.setDrawGridBackground(false)
        lcHistory.setHighlightPerDragEnabled(true)
        lcHistory.setPinchZoom(false)
        lcHistory.setExtraOffsets(0f, 0f, 0f, 10f)

        //设置图例
        val legend = lcHistory.legend
        legend.isEnabled = false

        //设置x轴的属性
        val xAxis = lcHistory.xAxis
        xAxis.textSize = 12f //文字 12sp
        xAxis.textColor = Color.BLACK //文字 黑色
        xAxis.setDrawGridLines(true) // 设置网格线
        xAxis.setDrawAxisLine(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Passing true forces exactly five evenly spaced labels. These can fall between entries,
        // which is why the date formatter returns an empty string for positions that are not whole
        // numbers.
        xAxis.setLabelCount(5, true)
        // 竖线形成虚线
        xAxis.enableGridDashedLine(10f, 10f, 0f)

        //设置y轴的属性
        val axisLeft = lcHistory.axisLeft
        axisLeft.textColor = ColorTemplate.getHoloBlue() //y轴文字颜色
        // This forces a label at the top of the left axis, and the gridlines for that axis are
        // hidden.
        axisLeft.setDrawTopYLabelEntry(true)
        axisLeft.setDrawGridLines(false) //不显示网格线
        lcHistory.axisRight.isEnabled = false //不显示右边的y轴
    }
}
