/*
 * Shows body-fat history for one day or for a date range, as a list plus two line charts.
 * newInstance stores startDate and an optional endDate in the arguments, and onCreate reads them
 * back. onViewCreated styles both charts, wires the list and then calls onRefresh. onRefresh sends
 * the day request when endDate is null and the range request otherwise. Each successful response
 * replaces dataArray, which both the adapter and setChartData read, and then redraws the list and
 * both charts.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.BodyFatManualActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiTiZhiDataByDay
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implementing OnRefreshListener lets the swipe gesture, the broadcast receiver and onViewCreated
 * all share the same onRefresh entry point.
 */
class BodyFatHistoricalDataFragment :
    Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreate from the arguments. It is sent as the single day in day mode and as the
     * range start in range mode.
     */
    lateinit var startDate: String
    /**
     * Null selects day mode, both for the request in onRefresh and for the x-axis layout in
     * setChartData.
     */
    var endDate: String? = null
    /**
     * Shared state between the callbacks, the adapter and setChartData. It is only ever
     * reassigned, never changed in place, and stays empty until the first successful response.
     */
    var dataArray: List<ApiTiZhiDataByDay.DataArrayBean> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // arguments!! throws if the fragment was built without arguments; newInstance always puts
        // both keys.
        startDate = arguments!!.getString("startDate").toString()
        endDate = arguments!!.getString("endDate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_body_fat_historical_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager =
            LinearLayoutManager(activity);
        // The adapter is created once and reads dataArray live, so later updates only need
        // notifyDataSetChanged.
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = ListAdapter();
        // Styling is applied before onRefresh, so both charts are configured before any data can
        // arrive.
        initChart(1)
        initChart(2)
        onRefresh()

        // Registered only after the view exists, because onRefresh calls requireView; the
        // unregister in onDestroyView pairs with it.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(broadcastReceiver)
    }

    override fun onRefresh() {
        // The spinner is also turned on for the first load and for broadcasts, not only for the
        // swipe; each callback turns it off again.
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
            true
        )

        if (endDate == null) {
            getDay()
        } else {
            // Each call starts a new request. If calls overlap, the last response to arrive
            // decides what is shown.
            getDate()
        }
    }

    fun getDate() {

        // endDate!! relies on onRefresh calling this only when endDate is set; a direct call with
        // endDate null throws.
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getTiZhiDataByTime(startDate, endDate!!)
            .enqueue(object : Callback<ApiTiZhiDataByDay?> {
                override fun onResponse(
                    call: Call<ApiTiZhiDataByDay?>,
                    response: Response<ApiTiZhiDataByDay?>
                ) {
                    // The user may have left the page before the answer came: its view is gone then.
                    if (view == null) return
                    // The spinner is stopped before parsing, so it also stops when the body turns
                    // out to be unusable.
                    requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
                        false
                    )
                    try {
                        // A null body, as Retrofit gives for a non-2xx response, or a null
                        // dataArray throws here. The catch logs it, shows a short error toast and
                        // leaves the old list and chart data in place.
                        val result = response.body()!!
                        dataArray = result.dataArray!!
                        requireView().findViewById<RecyclerView>(R.id.rvList).adapter!!
                            .notifyDataSetChanged()
                        setChartData(1)
                        setChartData(2)
                    } catch (ex: Exception) {
                        XLog.w("", ex)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

                override fun onFailure(
                    call: Call<ApiTiZhiDataByDay?>,
                    t: Throwable
                ) {
                    if (view == null) return
                    requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
                        false
                    )
                    // Reached when no HTTP response was obtained, for example on a network error.
                    TipsUtil.showFailure()
                    XLog.w("", t)
                }


            })
    }

    private fun getDay() {

        // Day mode sends only startDate.
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getTiZhiDataByDay(startDate)
            .enqueue(object : Callback<ApiTiZhiDataByDay?> {
                override fun onResponse(
                    call: Call<ApiTiZhiDataByDay?>,
                    response: Response<ApiTiZhiDataByDay?>
                ) {
                    // Same detached-view guard as in getDate, applied to both callbacks here.
                    if (view == null) return
                    requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
                        false
                    )
                    try {
                        val result = response.body()!!
                        dataArray = result.dataArray!!
                        requireView().findViewById<RecyclerView>(R.id.rvList).adapter!!
                            .notifyDataSetChanged()
                        setChartData(1)
                        setChartData(2)
                    } catch (ex: Exception) {
                        XLog.w("", ex)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

                override fun onFailure(
                    call: Call<ApiTiZhiDataByDay?>,
                    t: Throwable
                ) {
                    if (view == null) return
                    requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(
                        false
                    )
                    TipsUtil.showFailure()
                }


            })
    }

    /**
     * Type 1 fills lcHistory1 with tizhongValue and type 2 fills lcHistory2 with tizhivalue. Any
     * other type falls back to lcHistory1 with a null value, so every entry throws at `val`!!, is
     * logged, and the chart gets an empty dataset.
     */
    fun setChartData(type: Int) {
        val chart: LineChart = when (type) {
            1 -> {
                requireView().findViewById(R.id.lcHistory1)
            }
            2 -> {
                requireView().findViewById(R.id.lcHistory2)
            }
            else -> {
                requireView().findViewById(R.id.lcHistory1)
            }
        }
        // An empty result leaves an empty chart.
        if (dataArray.isEmpty()) {
            chart.data = null
            chart.invalidate()
            return
        }
        val values: MutableList<Entry> = java.util.ArrayList()
        if (endDate == null) {
            for (bean in dataArray) {
                try {
                    val `val`: String? = when (type) {
                        1 -> {
                            bean.tizhongValue.toString()
                        }
                        2 -> {
                            bean.tizhivalue
                        }

                        else -> null
                    }
                    // Day mode: x is seconds since midnight. For a record time of 08:30, minute =
                    // 30 + 8 × 60 = 510 and second = 0 + 510 × 60 = 30600. Seconds are always 0
                    // because the pattern has no seconds field.
                    val date = TimeUtils.string2Date(bean.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm"))
                    val dateCalendar = Calendar.getInstance()
                    dateCalendar.time = date
                    val hour = dateCalendar[Calendar.HOUR_OF_DAY]
                    val minute = dateCalendar[Calendar.MINUTE] + hour * 60
                    val second = dateCalendar[Calendar.SECOND] + minute * 60
                    // A value that is not a valid float throws here; the catch drops only this
                    // entry and goes on with the next bean.
                    values.add(Entry(second.toFloat(), `val`!!.toFloat()))
                } catch (ex: Exception) {
                    XLog.w("", ex)
                }
            }
            chart.xAxis.valueFormatter =
                IAxisValueFormatter { value: Float, axis: AxisBase? ->
                    val second = value.toInt()
                    // Reverses the mapping in the loop: 30600 / 60 / 60 = 8 and 30600 / 60 % 60 =
                    // 30, which gives "08:30".
                    String.format("%02d:%02d", second / 60 / 60, second / 60 % 60)
                }
            // A fixed 0 to 86400 span places each point at its time of day, however many records
            // there are. With the five forced labels this yields 00:00, 06:00, 12:00, 18:00 and
            // 24:00.
            chart.xAxis.axisMaximum = 24 * 60 * 60f
            chart.xAxis.axisMinimum = 0f
        } else {
            // In range mode the x value is the record's index in dataArray. dateLabels holds the
            // matching "MM-dd" label at the same index.
            val dateLabels = ArrayList<String>()
            for (i in 0..dataArray.size - 1) {
                try {
                    val bean = dataArray[i]
                    // The label is rebuilt from the same recordTime as a month-day string.
                    dateLabels.add(TimeUtils.millis2String(TimeUtils.string2Millis(bean.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm")), SimpleDateFormat("MM-dd")))
                    val `val`: String? = when (type) {
                        1 -> {
                            bean.tizhongValue.toString()
                        }
                        2 -> {
                            bean.tizhivalue
                        }

                        else -> null
                    }
                    // x is the loop index, so points are evenly spaced whatever the actual gap
                    // between record dates.
                    values.add(Entry(i.toFloat(), `val`!!.toFloat()))
                } catch (ex: Exception) {
                    XLog.w("", ex)
                }
            }
            chart.xAxis.valueFormatter =
                IAxisValueFormatter { value: Float, axis: AxisBase? ->
                    if (value.toInt() >= 0 && value.toInt() + 1 <= dateLabels.size && value.toInt().toFloat() == value) {
                        dateLabels[value.toInt()]
                    } else
                        ""
                }

        }


        // create a dataset
        val set1 = LineDataSet(values, "")
        // Both charts use the same primary color for the line and for its circles.
        set1.setCircleColor(requireActivity().resources.getColor(R.color.colorPrimary))
        set1.color = requireActivity().resources.getColor(R.color.colorPrimary)
        set1.setDrawCircleHole(false)
        set1.valueTextSize = 12f
        // create a data object with the datasets
        val data = LineData(set1)

        // set data
        chart.data = data
        // invalidate forces a redraw now that the chart's data object has been replaced.
        chart.invalidate()
    }

    /**
     * Only styling is set here; data and axis formatters are set later by setChartData. It is
     * called once per chart from onViewCreated.
     */
    fun initChart(type: Int) {
        val chart: LineChart = when (type) {
            1 -> {
                requireView().findViewById(R.id.lcHistory1)
            }
            2 -> {
                requireView().findViewById(R.id.lcHistory2)
            }
            else -> {
                requireView().findViewById(R.id.lcHistory1)
            }
        }
        // Dragging stays on while every zoom gesture is turned off below, so the user can pan but
        // not rescale.
        chart.dragDecelerationFrictionCoef = 0.95f
        chart.isDragEnabled = true
        chart.setDoubleTapToZoomEnabled(false)
        chart.setScaleEnabled(false)
        chart.setDrawGridBackground(false)
        chart.isHighlightPerDragEnabled = true
        chart.setPinchZoom(false)
        // The extra bottom offset of 10 leaves room under the chart for the x-axis labels.
        chart.setExtraOffsets(0f, 0f, 0f, 10f)
        chart.legend.isEnabled = false

        val xAxis = chart.xAxis
        xAxis.textSize = 12f
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLines(true)
        xAxis.setDrawAxisLine(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Forcing exactly 5 evenly spaced labels is why the range-mode formatter must blank out
        // non-integer positions.
        xAxis.setLabelCount(5, true);


        // vertical grid lines
        xAxis.enableGridDashedLine(10f, 10f, 0f)

        val leftAxis = chart.axisLeft
        leftAxis.textColor = ColorTemplate.getHoloBlue()
        leftAxis.setDrawTopYLabelEntry(true)
        leftAxis.setDrawGridLines(false)
        // Only the left axis shows values; the right one is hidden.
        val rightAxis: YAxis = chart.getAxisRight()
        //隐藏右侧Y轴
        rightAxis.setEnabled(false)
    }

    /**
     * An inner class, so it reads the fragment's current dataArray and layoutInflater directly.
     */
    inner class ListAdapter :
        RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SimpleViewHolder {
            return SimpleViewHolder(
                layoutInflater.inflate(
                    R.layout.item_history_bf,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            // An empty dataArray, as before the first response, shows an empty list.
            return dataArray.size
        }

        override fun onBindViewHolder(vh: SimpleViewHolder, position: Int) {
            val item = vh.itemView
            val bean = dataArray[position]
            item.findViewById<TextView>(R.id.tvBGVariable).text =
                bean!!.tizhongValue.toString()

            item.findViewById<TextView>(R.id.tvBGVariable2).text =
                bean!!.tizhivalue.toString()
            // tizhongStatus alone decides the state shown for the row, even though the row shows
            // both values.
            val status = bean.tizhongStatus
            item.findViewById<TextView>(R.id.tvTime).text = bean!!.recordTime
            item.findViewById<TextView>(R.id.tvUnit).text = "kg"
            item.findViewById<TextView>(R.id.tvUnit2).text = "%"
            // Only status 2 counts as normal, with its icon and an empty label. Every other value,
            // including null, gets the abnormal icon, label and color.
            if (status == 2) {
                item.findViewById<ImageView>(R.id.ivState)
                    .setImageResource(R.mipmap.present_status0)
                item.findViewById<TextView>(R.id.tvState).text = ""

                item.findViewById<TextView>(R.id.tvState).setTextColor(activity?.resources?.getColor(R.color.normal)!!)
            } else {
                item.findViewById<ImageView>(R.id.ivState)
                    .setImageResource(R.mipmap.present_status5)
                item.findViewById<TextView>(R.id.tvState).text =
                    "异常"
                item.findViewById<TextView>(R.id.tvState).setTextColor(activity?.resources?.getColor(R.color.abnormal)!!)
            }
            // The listener captures this row's bean and opens BodyFatManualActivity with it.
            item.setOnClickListener {
                BodyFatManualActivity.start(
                    requireActivity(),
                    bean
                )
            }
        }

    }

    /**
     * Any local broadcast whose action equals this class's simple name reloads the data; the
     * intent's contents are ignored.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            onRefresh()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment BodyFatHistoricalDataFragment.
         */
        fun newInstance(startDate: String, endDate: String?): BodyFatHistoricalDataFragment {
            // endDate may be null. It is stored as null, so onCreate reads null back and the
            // fragment runs in day mode.
            return BodyFatHistoricalDataFragment().apply {
                arguments = Bundle().apply {
                    putString("startDate", startDate)
                    putString("endDate", endDate)
                }
            }
        }
    }
}
