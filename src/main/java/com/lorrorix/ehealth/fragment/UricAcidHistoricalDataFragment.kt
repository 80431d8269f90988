/*
 * Loads umol/L readings for one day or for a date range from a Retrofit service and shows them as
 * a list and as a line chart. onCreate reads startDate and endDate from the arguments.
 * onViewCreated then sets up the list and chart, runs a first onRefresh, and registers a local
 * broadcast receiver that refreshes again on each broadcast. Each refresh calls getDay or getDate.
 * Their callbacks replace the shared dataArray, notify the list adapter and rebuild the chart
 * through setChartData. Both the adapter and setChartData read dataArray, so it is replaced before
 * either of them runs.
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
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.UricAcidManualActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiNiaoSuanDataByDay
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import kotlinx.android.synthetic.main.fragment_uric_acid_historical_data.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the swipe listener so that a pull-to-refresh gesture and the calls made from code all
 * go through the same onRefresh.
 */
class UricAcidHistoricalDataFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate from the arguments, so nothing may read it before onCreate has run.
     */
    lateinit var startDate: String
    var endDate: String? = null
    /**
     * Starts empty, so the adapter reports zero rows until the first response arrives. Each
     * response swaps in a whole new list rather than changing this one.
     */
    var dataArray: List<ApiNiaoSuanDataByDay.DataArrayBean> = ArrayList()

    companion object {
        // Stores both dates under the keys onCreate reads back. Because they sit in the arguments,
        // they survive the fragment being recreated.
        fun newInstance(startDate: String, endDate: String?): UricAcidHistoricalDataFragment {
            val bundle = Bundle()
            bundle.putString("startDate", startDate)
            bundle.putString("endDate", endDate)

            val fragment = UricAcidHistoricalDataFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kotlin's toString on a nullable value turns a missing value into the text "null" instead
        // of throwing.
        startDate = arguments!!.getString("startDate").toString()
        endDate = arguments!!.getString("endDate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_uric_acid_historical_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and chart are set up before the first onRefresh, so the callbacks find them
        // ready.
        swipeRefreshLayout.setOnRefreshListener(this)
        rvList.layoutManager = LinearLayoutManager(activity)
        rvList.adapter = ListAdapter()
        initChart()
        onRefresh()

        // The action is this class's simple name, so any local broadcast with that action makes
        // the fragment reload its data.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
            broadcastReceiver,
            IntentFilter(javaClass.simpleName)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated, so broadcasts stop reaching a fragment
        // whose view is gone.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    override fun onRefresh() {
        // Set by hand because onRefresh is also called from code and from broadcasts, not only by
        // the swipe gesture.
        swipeRefreshLayout.isRefreshing = true
        // A null endDate selects the single-day query, which setChartData also uses to pick
        // hour-of-day x values over index x values.
        if (endDate == null) {
            getDay()
        } else {
            getDate()
        }
    }

    private fun getDay() {
        // Queries by startDate alone and hands the answer to the same list and chart path that
        // getDate uses.
        RetrofitHelper.service(ApCheckApiService::class.java).getNiaoSuanDataByDay(startDate)
            .enqueue(object : Callback<ApiNiaoSuanDataByDay> {
                override fun onFailure(call: Call<ApiNiaoSuanDataByDay>?, t: Throwable?) {
                    // The user may have left the page before the answer came: its view is gone then.
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<ApiNiaoSuanDataByDay>?, response: Response<ApiNiaoSuanDataByDay>?
                ) {
                    // Same guard as in onFailure. Without it the synthetic view lookups below
                    // would touch a destroyed layout.
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    try {
                        // The !! turn an empty body or a missing dataArray into an exception. The
                        // catch below logs it and shows a toast, and the previously shown data
                        // stays as it was.
                        val result = response!!.body()!!
                        this@UricAcidHistoricalDataFragment.dataArray =
                                result.dataArray!!
                        // The list is notified before the chart is rebuilt, and both read the
                        // dataArray that was just assigned.
                        rvList.adapter!!.notifyDataSetChanged()
                        setChartData()

                    } catch (e: Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
    }

    fun getDate() {
        // endDate!! holds because onRefresh only calls getDate when endDate is not null.
        RetrofitHelper.service(ApCheckApiService::class.java)
            .getNiaoSuanDataByTime(startDate, endDate!!)
            .enqueue(object : Callback<ApiNiaoSuanDataByDay> {
                override fun onFailure(call: Call<ApiNiaoSuanDataByDay>?, t: Throwable?) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<ApiNiaoSuanDataByDay>?,
                    response: Response<ApiNiaoSuanDataByDay>?
                ) {
                    if (view == null) return
                    swipeRefreshLayout.isRefreshing = false
                    try {
                        val result = response!!.body()!!
                        this@UricAcidHistoricalDataFragment.dataArray =
                                result.dataArray!!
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
     * Created once per fragment instance, so the same object is registered in onViewCreated and
     * unregistered in onDestroyView.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onRefresh()
        }
    }

    /**
     * Inner class, so it always reads the fragment's current dataArray and its item count follows
     * each replacement.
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

        override fun getItemCount(): Int {
            return dataArray.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val item = holder.itemView
            val dataBean = dataArray[position]

            item.findViewById<TextView>(R.id.tvBGVariable)
                .setText(dataBean.dataValue.toString())
            item.findViewById<TextView>(R.id.tvTime)
                .setText(dataBean.recordTime)

            // Only a status equal to 2 gets the normal icon, text and color. Every other value,
            // unknown ones included, is shown as abnormal.
            if (dataBean.dataStatus == 2) {
                item.findViewById<ImageView>(R.id.ivState)
                    .setImageResource(R.mipmap.present_status0)
                item.findViewById<TextView>(R.id.tvState)
                    .setText("正常")
                item.findViewById<TextView>(R.id.tvState)
                    .setTextColor(activity?.resources?.getColor(R.color.normal)!!)
            } else {
                item.findViewById<ImageView>(R.id.ivState)
                    .setImageResource(R.mipmap.present_status5)
                item.findViewById<TextView>(R.id.tvState)
                    .setText("异常")
                item.findViewById<TextView>(R.id.tvState)
                    .setTextColor(activity?.resources?.getColor(R.color.abnormal)!!)
            }

            item.findViewById<TextView>(R.id.tvUnit).setText("umol/L")
            // Tapping a row opens the manual activity with the record bound to that row.
            item.setOnClickListener { UricAcidManualActivity.start(activity!!, dataBean) }
        }

    }

    fun setChartData() {
        // An empty result empties the chart, as the list shows no rows.
        if (dataArray.isEmpty()) {
            lcHistory.data = null
            lcHistory.invalidate()
            return
        }
        val entries = ArrayList<Entry>()

        // In range mode x is the record's index and the axis shows a month-day label per index.
        // For example, the third record gets x = 2, and labels[2] holds its month and day.
        if (endDate!=null) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val labels = ArrayList<String>()
            for (i in dataArray.indices) {
                try {
                    val dataBean = dataArray[i]
                    labels.add(
                        TimeUtils.millis2String(
                            TimeUtils.string2Millis(dataBean.recordTime, sdf),
                            SimpleDateFormat("MM-dd")
                        )
                    )
                    val value = dataBean.dataValue
                    val entry = Entry(i.toFloat(), value.toFloat())
                    entries.add(entry)
                } catch (e: Exception) {
                    XLog.w("", e)
                }

            }

            lcHistory.xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                val index = value.toInt()
                // Only whole-number x values inside the label range get text. With 3 records, 1.0
                // gives labels[1], while 0.5 or 3.0 gives "". This matters because
                // setLabelCount(5, true) places labels at evenly spaced, often fractional,
                // positions.
                if (index >= 0 && index + 1 <= labels.size && index.toFloat() == value) {
                    labels[index]
                } else {
                    ""
                }
            }

        }else{
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            lcHistory.xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
                val hour = (value / 60 / 60).toInt()
                val minute = (value / 60 % 60).toInt()
                String.format("%02d:%02d", hour, minute)
            }


            for (dataBean in dataArray) {
                try {
                    val date = TimeUtils.string2Date(dataBean.recordTime, sdf)
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    //时间转换成 秒
                    val time = calendar.get(Calendar.SECOND) +
                            calendar.get(Calendar.MINUTE) * 60 +
                            calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                    val uricAcidValue = dataBean.dataValue.toFloat()
                    val entry = Entry(time.toFloat(), uricAcidValue)
                    entries.add(entry)
                } catch (e: Exception) {
                    XLog.w("", e)
                }

            }

            //设置x轴显示范围
            lcHistory.xAxis.axisMaximum = (1 * 24 * 60 * 60).toFloat()
            lcHistory.xAxis.axisMinimum = 0f

        }




        // Both modes reach this point with their entries. The empty label is never shown because
        // initChart disables the legend.
        val lineDataSet = LineDataSet(entries, "")
        lineDataSet.setCircleColor(activity!!.resources.getColor(R.color.colorPrimary))
        lineDataSet.color = activity!!.resources.getColor(R.color.colorPrimary)
        lineDataSet.setDrawCircleHole(false)
        lineDataSet.valueTextSize = 12f
        // Replaces the chart's data wholesale on each refresh rather than appending to it.
        lcHistory.data = LineData(lineDataSet)
        lcHistory.invalidate()
    }

    /**
     * Called once in onViewCreated before the first onRefresh. It fixes interaction and axis
     * styling, while the formatter and x range are set per refresh in setChartData.
     */
    fun initChart() {
        val leftAxisColor = ColorTemplate.getHoloBlue()
        lcHistory.dragDecelerationFrictionCoef = 0.95f
        lcHistory.isDragEnabled = true
        lcHistory.isDoubleTapToZoomEnabled = false
        lcHistory.setScaleEnabled(false)
        lcHistory.setDrawGridBackground(false)
        lcHistory.isHighlightPerDragEnabled = true
        lcHistory.setPinchZoom(false)
        lcHistory.setExtraOffsets(0f, 0f, 0f, 10f)
        lcHistory.legend.isEnabled = false
        val xAxis = lcHistory.xAxis
        xAxis.textSize = 12f
        xAxis.textColor = Color.BLACK
        xAxis.setDrawGridLines(true)
        xAxis.setDrawAxisLine(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Forces exactly five evenly spaced labels, which is why the index formatter has to cope
        // with fractional x values.
        xAxis.setLabelCount(5, true)
        xAxis.enableGridDashedLine(10f, 10f, 0f)

        val leftAxis = lcHistory.axisLeft
        leftAxis.setTextColor(leftAxisColor)
        leftAxis.setDrawTopYLabelEntry(true)
        leftAxis.setDrawGridLines(false)
        // The left axis keeps a fixed 200 to 700 span whatever values the data holds.
        leftAxis.axisMinimum = 200f
        leftAxis.axisMaximum = 700f


        val rightAxis = lcHistory.axisRight
        // Only the left axis is drawn, since the right one is disabled here.
        rightAxis.isEnabled = false
    }
}
