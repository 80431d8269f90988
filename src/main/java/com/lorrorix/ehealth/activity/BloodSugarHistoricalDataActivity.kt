/*
 * Shows blood-sugar history in three swipeable tabs, each backed by a fragment created for a start
 * and end date. The init block fills pageArray with today, the last seven days and the last thirty
 * days, and ViewPageAdapter reads titles and date ranges from that array. Tapping the
 * ivSelectionTime image opens a calendar dialog. Confirming a range replaces the third page and
 * calls notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, the pager then
 * rebuilds its fragments from the updated array.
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
import com.lorrorix.ehealth.fragment.BloodSugarHistoricalDataFragment
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.SimpleDateFormat
import java.util.Date

class BloodSugarHistoricalDataActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BloodSugarHistoricalDataActivity::class.java))
        }
    }

    /**
     * Holds a tab title and the yyyy-MM-dd bounds handed to the fragment; every page built here
     * sets endDate even though it is nullable.
     */
    class Page(var title: String, var startDate: String, var endDate: String?)

    var pageArray: Array<Page>

    // Default pages: today, the last 7 days, and the last 30 days
    init {
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
        /**
         * Going back six days, not seven, makes the range include today, giving seven calendar
         * days inclusive.
         */
        val aWeekAgo =
            SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000))
        /**
         * The 30L literal keeps the product a Long: 30 × 86,400,000 ms = 2,592,000,000, which
         * would overflow Int (max 2,147,483,647).
         */
        val aMonthAgo =
            SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000))
        pageArray = arrayOf(
            Page("日", date, date),
            Page("周", aWeekAgo, date),
            Page("$aMonthAgo 至 $date", aMonthAgo, date)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_sugar_historical_data)

        initToolbar("历史数据")

        initView()
    }

    private fun initView() {
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.vpHistorical))

        findViewById<ViewPager>(R.id.vpHistorical).adapter = ViewPageAdapter(supportFragmentManager)

        findViewById<ImageView>(R.id.ivSelectionTime).setOnClickListener {
            val layout = layoutInflater.inflate(R.layout.dialog_calendar, null)
            var startTime: String? = null
            var endTime: String? = null

            layout.findViewById<MaterialCalendarView>(R.id.calendarView).selectionMode =
                MaterialCalendarView.SELECTION_MODE_RANGE
            layout.findViewById<MaterialCalendarView>(R.id.calendarView).selectionColor =
                resources.getColor(R.color.colorPrimary)

            layout.findViewById<MaterialCalendarView>(R.id.calendarView)
                .setOnRangeSelectedListener { widget, dates ->
                    if (dates.size > 31) {
                        ToastUtils.showShort("最多只能选择31天")
                        widget.clearSelection()
                    } else {
                        // The +1 turns the calendar's month into the 1-based form used in
                        // yyyy-MM-dd, so a month value of 0 is written as 01.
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
                        layout.findViewById<TextView>(R.id.tvTips).text = "$startTime 至 $endTime"
                    }
                }

            // A plain tap on one day marks the start of a new range, and clearing startTime stops
            // OK from accepting a range that is not yet complete.
            layout.findViewById<MaterialCalendarView>(R.id.calendarView)
                .setOnDateChangedListener { widget, date, selected ->
                    if (!selected)
                        // Deselecting a day leaves the stored range and tip text as they are.
                        return@setOnDateChangedListener
                    // A single tapped day drops an earlier range
                    startTime = null
                    layout.findViewById<TextView>(R.id.tvTips).text =
                        "${date.year}-${date.month + 1}-${date.day} 至 "
                }

            AlertDialog.Builder(this)
                .setTitle("请选择时间范围(最多31天)")
                .setView(layout)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (layout.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates.isEmpty()
                        || startTime == null
                    ) {
                        ToastUtils.showShort("请选择时间范围")
                        return@setPositiveButton
                    }
                    // Only index 2 is replaced; the day and week tabs keep their defaults, and
                    // startTime was checked for null just above.
                    pageArray[2] = Page("$startTime 至 $endTime", startTime!!, endTime)
                    // Because getItemPosition returns POSITION_NONE, this call makes the pager
                    // drop its current fragments and request new ones from getItem.
                    findViewById<ViewPager>(R.id.vpHistorical).adapter!!.notifyDataSetChanged()
                }
                .create().show()
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is moved to the
     * resumed state.
     */
    inner class ViewPageAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            super.getPageTitle(position)

            return pageArray[position].title
        }

        // Forces pages to be recreated when the data set changes
        override fun getItemPosition(obj: Any): Int {
            super.getItemPosition(obj)

            return POSITION_NONE
        }

        override fun getCount(): Int {
            return pageArray.count()
        }

        /**
         * Reads pageArray at call time, so a fragment rebuilt after a confirmed range receives the
         * new bounds.
         */
        override fun getItem(position: Int): Fragment {
            return BloodSugarHistoricalDataFragment.newInstance(
                pageArray[position].startDate,
                pageArray[position].endDate
            )
        }
    }
}
