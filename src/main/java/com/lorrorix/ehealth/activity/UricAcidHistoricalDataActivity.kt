/*
 * Shows uric acid history in three swipeable tabs: one day, the last seven days and a chosen
 * range. Each tab's fragment is built from that page's start and end dates. The activity keeps the
 * pages in pageArray, and the adapter reads titles and date bounds from it. Tapping the time icon
 * opens a range calendar dialog. Confirming it replaces the third page and notifies the adapter,
 * which then rebuilds the pages with the new dates.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.tabs.TabLayout
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.UricAcidHistoricalDataFragment
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.SimpleDateFormat

class UricAcidHistoricalDataActivity : BaseActivity() {

    // 获取当前的时间
    private val today: String =
        SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()).toString()
    // 获取一周前的时间
    private val aWeekAgo: String =
        SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L)
    // 获取一月前的时间
    private val aMonthAgo: String =
        SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 30 * 24 * 3600 * 1000L)

    /**
     * The dates are computed once when the activity is constructed. The week page starts six days
     * back, so it spans seven days counting today. Index 2 is the range slot that the dialog
     * overwrites, so the order of the pages matters.
     */
    var pageArray: Array<Page> = arrayOf(
        Page("日", today, null),
        Page("周", aWeekAgo, today),
        Page("${aMonthAgo} 至 $today", aMonthAgo, today)
    )

    /**
     * endDate is null only for the single-day page.
     */
    class Page(var title: String, var startDate: String, var endDate: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uric_acid_historical_data)
        initToolbar("历史数据")
        initView()
    }

    private fun initView() {
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.vpHistorical))
        findViewById<ViewPager>(R.id.vpHistorical).adapter = ViewPageAdapter(supportFragmentManager)
        findViewById<ImageView>(R.id.ivSelectionTime).setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_calendar, null)
            view.findViewById<MaterialCalendarView>(R.id.calendarView).selectionMode =
                MaterialCalendarView.SELECTION_MODE_RANGE
            view.findViewById<MaterialCalendarView>(R.id.calendarView).selectionColor =
                resources.getColor(R.color.colorPrimary)
            // Both values are set only by the range listener, which needs a start and an end tap;
            // a single tap sets the start back to null.
            var startTime: String? = null
            var endTime: String? = null
            view.findViewById<MaterialCalendarView>(R.id.calendarView)
                .setOnRangeSelectedListener { widget, dates ->
                    if (dates.size > 31) {
                        ToastUtils.showShort("最多只能选择31天")
                        widget.clearSelection()
                    } else {
                        // The code adds 1 to the month, so month 0 is written as "01". %02d
                        // zero-pads the month and day, giving "yyyy-MM-dd".
                        startTime = String.format(
                            "%04d-%02d-%02d",
                            dates.first().year,
                            dates.first().month + 1,
                            dates.first().day
                        )
                        endTime = String.format(
                            "%04d-%02d-%02d",
                            dates.last().year,
                            dates.last().month + 1,
                            dates.last().day
                        )
                        view.findViewById<TextView>(R.id.tvTips).text = "$startTime 至 $endTime"
                    }
                }
            // A single tap fires this listener instead of the range listener. Resetting startTime
            // makes OK reject the choice until a full range is picked. The tip shows the date
            // without zero-padding.
            view.findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { _, date, selected ->
                if (selected) {
                    startTime = null
                    view.findViewById<TextView>(R.id.tvTips)
                        .text = "${date.year}-${date.month + 1}-${date.day} 至 "
                }
            }
            AlertDialog.Builder(this)
                .setTitle("请选择时间范围(最多31天)")
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val dates = view.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates
                    // A single tapped day has no range yet
                    if (dates.isEmpty() || startTime == null) {
                        ToastUtils.showShort("请选择时间范围")
                    } else {
                        // endTime is always set in the same branch as startTime, so it is non-null
                        // here.
                        pageArray[2] = Page("$startTime 至 $endTime", startTime!!, endTime)
                        // Because getItemPosition returns POSITION_NONE, this call rebuilds every
                        // page, not just the third.
                        findViewById<ViewPager>(R.id.vpHistorical).adapter!!.notifyDataSetChanged()
                    }
                }
                .create()
                .show()
        }
    }

    companion object {
        /**
         * Entry point that needs only a Context and passes no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UricAcidHistoricalDataActivity::class.java))
        }
    }

    inner class ViewPageAdapter : FragmentStatePagerAdapter {

        override fun getPageTitle(position: Int): CharSequence? {
            super.getPageTitle(position)
            return pageArray[position].title
        }

        override fun getItemPosition(obj: Any): Int {
            super.getItemPosition(obj)
            // POSITION_NONE makes the pager treat each existing fragment as gone on
            // notifyDataSetChanged. The fragments are then recreated through getItem with the
            // current pageArray dates.
            return POSITION_NONE
        }

        /**
         * With this behaviour only the visible fragment is resumed, and off-screen pages stay
         * started.
         */
        constructor(fm: FragmentManager) : super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        override fun getCount(): Int {
            return pageArray.size
        }

        /**
         * Each call creates a new fragment from the page's dates. The day page passes a null end
         * date.
         */
        override fun getItem(position: Int): Fragment {
            return UricAcidHistoricalDataFragment.newInstance(
                pageArray[position].startDate,
                pageArray[position].endDate
            )
        }

    }
}
