/*
 * Loads blood-pressure records for one day or for a date range and shows them both as a
 * swipe-to-refresh list and as a three-line chart of high value, low value and heart value.
 * newInstance stores the dates in the arguments, and onCreate reads them back. onViewCreated sets
 * up the list and chart, starts the first load and registers a local broadcast receiver that
 * reloads on demand. onRefresh picks the day or range request by whether endDate is null; each
 * successful response replaces dataArray, refreshes the adapter and rebuilds the chart. dataArray
 * is the one state shared by the list and the chart.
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
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.BloodPressureManualActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiXueYaDataByDay
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every view lookup goes through requireView, so each method here must run only between
 * onViewCreated and onDestroyView.
 */
class BloodPressureHistoricalDataFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Filled in onCreate from the arguments; reading it before onCreate throws, as it is lateinit.
     */
    lateinit var startDate: String
    var endDate: String? = null
    /**
     * Replaced as a whole on each successful response and never changed in place; it starts empty,
     * so the list shows zero rows and the chart is not built before the first answer.
     */
    var dataArray: List<ApiXueYaDataByDay.DataArrayBean> = mutableListOf()

    companion object {
        // Putting the dates in the arguments lets onCreate read them again when the system
        // recreates the fragment; a null endDate selects day mode.
        fun newInstance(startDate: String, endDate: String?): BloodPressureHistoricalDataFragment {
            val bundle = Bundle()
            bundle.putString("startDate", startDate)
            bundle.putString("endDate", endDate)
            val fragment = BloodPressureHistoricalDataFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Reloads when a local broadcast arrives whose action equals this class's simple name, so
     * other screens can ask for fresh data without holding a reference to the fragment.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startDate = arguments!!.getString("startDate").toString()
        // a missing end date means a single day is shown
        endDate = arguments!!.getString("endDate")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_blood_pressure_historical_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = ListAdapter()

        initChart()
        // First load; initChart has already run, so setChartData only has to supply data and the
        // x-axis formatter.
        onRefresh()

        // The action is the simple class name, "BloodPressureHistoricalDataFragment", which
        // senders must match exactly.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, IntentFilter(javaClass.simpleName))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here matches the registration in onViewCreated; a broadcast after this
        // point would reach onRefresh, whose requireView would throw once the view is gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
    }

    override fun onRefresh() {

        // The spinner is turned on for every trigger: a swipe, the first load and a broadcast.
        // Both the failure path and the response path of each request turn it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // The same null check in setChartData picks the x-axis layout, so the loading mode and the
        // chart layout stay in step.
        if (endDate == null) {
            getDay()
        } else {
            getDate()
        }
    }

    /**
     * Loads the range from startDate to endDate; onRefresh calls it only when endDate is non-null,
     * so the endDate!! holds on that path.
     */
    fun getDate() {

        val service = RetrofitHelper.service(ApCheckApiService::class.java)
        service.getXueYaDataByTime(startDate, endDate!!).enqueue(object : Callback<ApiXueYaDataByDay?> {
            override fun onFailure(call: Call<ApiXueYaDataByDay?>, t: Throwable) {
                // The user may have left the page before the answer came: its view is gone then.
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiXueYaDataByDay?>, response: Response<ApiXueYaDataByDay?>) {
                if (view == null) return
                // The spinner stops before the body is read, so it also stops when parsing fails
                // below.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // A null body or a null dataArray throws at the !!, which the catch turns into a
                // log entry and a toast; dataArray is assigned only after both checks, so the old
                // list and chart stay on screen in that case.
                try {
                    val xueyaDataByTimeResponse = response.body()
                    val dataArray = xueyaDataByTimeResponse!!.dataArray
                    this@BloodPressureHistoricalDataFragment.dataArray = dataArray!!
                    requireView().findViewById<RecyclerView>(R.id.rvList).adapter!!.notifyDataSetChanged()
                    setChartData()
                }catch (e: Exception){
                    XLog.w("",e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    /**
     * Same flow as getDate, with a request for the single day startDate; the shared setChartData
     * then lays the points out by time of day.
     */
    private fun getDay() {

        RetrofitHelper.service(ApCheckApiService::class.java).getXueYaDataByDay(startDate).enqueue(object : Callback<ApiXueYaDataByDay?> {
            override fun onFailure(call: Call<ApiXueYaDataByDay?>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiXueYaDataByDay?>, response: Response<ApiXueYaDataByDay?>) {
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                try {
                    val xueyaDataByDayResponse = response.body()
                    val dataArray = xueyaDataByDayResponse!!.dataArray
                    this@BloodPressureHistoricalDataFragment.dataArray = dataArray!!
                    requireView().findViewById<RecyclerView>(R.id.rvList).adapter!!.notifyDataSetChanged()
                    setChartData()
                }catch (e: Exception){
                    XLog.w("",e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })
    }

    /**
     * Builds three parallel entry lists, one point per record in each, so the high, low and heart
     * lines share the same x positions.
     */
    fun setChartData() {
        // An empty result leaves an empty chart, as the list is shown empty.
        if (dataArray.isEmpty()) {
            requireView().findViewById<LineChart>(R.id.lcHistory).data = null
            requireView().findViewById<LineChart>(R.id.lcHistory).invalidate()
            return
        }

        val listGao: MutableList<Entry> = ArrayList()
        val listDi: MutableList<Entry> = ArrayList()
        val listMai: MutableList<Entry> = ArrayList()

        if (endDate == null) {
            for (dataArrayBean in dataArray) {

                try {

                    // The three adds come after the time is worked out, so a record that fails
                    // here is dropped from all three lists at once and they stay aligned.
                    val date = TimeUtils.string2Date(dataArrayBean.recordTime, SimpleDateFormat("yyyy-MM-dd HH:mm"))
                    val instance = Calendar.getInstance()
                    instance.time = date

                    // x value is the time of day in seconds
                    val x = (instance[Calendar.HOUR_OF_DAY] * 3600 + instance[Calendar.MINUTE] * 60 + instance[Calendar.SECOND]).toFloat()
                    listGao.add(Entry(x, dataArrayBean.highValue.toFloat()))
                    listDi.add(Entry(x, dataArrayBean.lowValue.toFloat()))
                    listMai.add(Entry(x, dataArrayBean.heartValue.toFloat()))

                }catch (e: Exception){
                    XLog.w("",e)
                }
            }

            requireView().findViewById<LineChart>(R.id.lcHistory).xAxis.valueFormatter = IAxisValueFormatter { value, axis ->

                val minutes = (value/60).toInt()
                // Example: 30600 gives 510 minutes, so hour is 8 and minute is 30, which shows as
                // "08:30". The maximum, 86400, shows as "24:00".
                val hour = minutes/60
                val minute = minutes%60
                String.format("%02d:%02d", hour, minute)
            }
            // Fixing the axis to 0..86400 makes a day fill the whole width however few records
            // there are. With the five forced labels from initChart, the ticks fall at 0, 21600,
            // 43200, 64800 and 86400, shown as 00:00, 06:00, 12:00, 18:00 and 24:00.
            requireView().findViewById<LineChart>(R.id.lcHistory).xAxis.axisMaximum = 24*3600F
            requireView().findViewById<LineChart>(R.id.lcHistory).xAxis.axisMinimum = 0F

        } else {

            // In range mode x is the record's index, and labelList holds that record's "MM-dd"
            // date at the same index. Two records on the same day get the same label.
            val labelList = mutableListOf<String>()

            for (i in dataArray.indices) {
                try {

                    val dataArrayBean = dataArray[i]
                    labelList.add(
                        TimeUtils.millis2String(
                            TimeUtils.string2Millis(
                                dataArrayBean.recordTime,
                                SimpleDateFormat("yyyy-MM-dd HH:mm")
                            ), SimpleDateFormat("MM-dd")
                        )
                    )

                    listGao.add(Entry(i.toFloat(), dataArrayBean.highValue.toFloat()))
                    listDi.add(Entry(i.toFloat(), dataArrayBean.lowValue.toFloat()))
                    listMai.add(Entry(i.toFloat(), dataArrayBean.heartValue.toFloat()))
                }catch (e: Exception){
                    XLog.w("",e)
                }
            }

            // Example: three records give an x range of 0..2, and five forced labels fall at 0,
            // 0.5, 1, 1.5 and 2. Only 0, 1 and 2 are whole indexes, so only those three show
            // dates.
            requireView().findViewById<LineChart>(R.id.lcHistory).xAxis.valueFormatter = IAxisValueFormatter { value, axis ->
                val index = value.toInt()
                // Positions with no label, such as the forced evenly spaced labels falling outside
                // or between the points, show an empty string.
                if (index < 0 || index+1 > labelList.size || index.toFloat() != value){
                    ""
                }else{
                    labelList[index]
                }
            }
        }

        // The first two sets take their colors from app resources; the heart set is green and
        // keeps the library's default value text size.
        val set1 = LineDataSet(listGao, "高压")
        set1.setCircleColor(requireActivity().resources.getColor(R.color.colorAccent))
        set1.setDrawCircleHole(false)
        set1.color = requireActivity().resources.getColor(R.color.colorAccent)
        set1.valueTextSize = 12f

        val set2 = LineDataSet(listDi, "低压")
        set2.setCircleColor(requireActivity().resources.getColor(R.color.colorPrimary))
        set2.setDrawCircleHole(false)
        set2.color = requireActivity().resources.getColor(R.color.colorPrimary)
        set2.valueTextSize = 12f

        val set3 = LineDataSet(listMai, "心率")
        set3.setCircleColor(Color.GREEN)
        set3.setDrawCircleHole(false)
        set3.color = Color.GREEN

        // The order in which the sets are added is the order of the legend entries.
        val data = LineData()
        data.addDataSet(set1)
        data.addDataSet(set2)
        data.addDataSet(set3)

        // Setting new data replaces the previous sets; invalidate makes the chart redraw now
        // rather than at its next layout.
        requireView().findViewById<LineChart>(R.id.lcHistory).data = data
        requireView().findViewById<LineChart>(R.id.lcHistory).invalidate()
    }

    /**
     * Runs once from onViewCreated before the first load. setChartData later changes only the data
     * and the x-axis formatter and range, so these settings carry over to every reload.
     */
    fun initChart() {


        requireView().findViewById<LineChart>(R.id.lcHistory).dragDecelerationFrictionCoef = 0.95f

        requireView().findViewById<LineChart>(R.id.lcHistory).setDragEnabled(true)
        requireView().findViewById<LineChart>(R.id.lcHistory).isDoubleTapToZoomEnabled = false
        // Zooming is off by pinch, double tap and scaling, so the chart stays at full range.
        requireView().findViewById<LineChart>(R.id.lcHistory).setScaleEnabled(false)

        requireView().findViewById<LineChart>(R.id.lcHistory).setDrawGridBackground(false)
        requireView().findViewById<LineChart>(R.id.lcHistory).isHighlightPerDragEnabled = true
        requireView().findViewById<LineChart>(R.id.lcHistory).setPinchZoom(false)

        requireView().findViewById<LineChart>(R.id.lcHistory).setExtraOffsets(0F, 0F, 0F, 10F)

        val l = requireView().findViewById<LineChart>(R.id.lcHistory).legend
        l.isEnabled = true
        l.form = Legend.LegendForm.CIRCLE

        val xAxis = requireView().findViewById<LineChart>(R.id.lcHistory).xAxis
        xAxis.textSize = 12F
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLines(true)
        xAxis.setDrawAxisLine(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // The true flag forces exactly five evenly spaced labels across the axis range; both
        // x-axis formatters in setChartData are written around that spacing.
        xAxis.setLabelCount(5, true)
        xAxis.enableGridDashedLine(10f, 10f, 0f)

        val leftAxis = requireView().findViewById<LineChart>(R.id.lcHistory).axisLeft
        leftAxis.textColor = ColorTemplate.getHoloBlue()
        leftAxis.setDrawTopYLabelEntry(true)
        leftAxis.setDrawGridLines(false)

        val rightAxis = requireView().findViewById<LineChart>(R.id.lcHistory).axisRight
        // Only the left axis is drawn, so it carries the scale for blood pressure and heart value
        // alike.
        rightAxis.isEnabled = false

    }

    /**
     * Being an inner class, it reads the fragment's current dataArray directly, so
     * notifyDataSetChanged after each replacement is all it needs to show new rows.
     */
    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(layoutInflater.inflate(R.layout.item_history_bp, parent, false))
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            val dataArrayBean = dataArray[position]
            itemView.findViewById<TextView>(R.id.tvBGVariable1).text = "${dataArrayBean.highValue}/${dataArrayBean.lowValue}"
            itemView.findViewById<TextView>(R.id.tvBGVariable2).text = dataArrayBean.heartValue.toString()

            itemView.findViewById<TextView>(R.id.tvTime).text = dataArrayBean.recordTime

            // A dataStatus of 2 is shown as normal and any other value as abnormal. Both branches
            // set icon, text and color, so a reused row never keeps the previous record's state.
            if (dataArrayBean.dataStatus == 2) {
                itemView.findViewById<ImageView>(R.id.ivState).setImageResource(R.mipmap.present_status0)
                itemView.findViewById<TextView>(R.id.tvState).text = "正常"
                itemView.findViewById<TextView>(R.id.tvState)
                    .setTextColor((activity?.resources?.getColor(R.color.normal)!!))
            } else {

                itemView.findViewById<ImageView>(R.id.ivState).setImageResource(R.mipmap.present_status5)
                itemView.findViewById<TextView>(R.id.tvState).text = "异常"
                itemView.findViewById<TextView>(R.id.tvState)
                    .setTextColor((activity?.resources?.getColor(R.color.abnormal)!!))
            }

            // timeType 1 and 2 have labels; any other value sets an empty text, which also clears
            // what a reused row showed before.
            val timeType = dataArrayBean.timeType

            itemView.findViewById<TextView>(R.id.tvTimes)
                .text = if (timeType == 1) {
                "晨间"
            } else if (timeType == 2) {
                "其他时段"
            } else {
                ""
            }

            // The listener is set again on each bind, so a recycled row opens the record it now
            // shows rather than the one it was first bound to.
            itemView.setOnClickListener {
                BloodPressureManualActivity.start(
                    requireActivity(),
                    dataArrayBean
                )
            }
        }
    }
}
