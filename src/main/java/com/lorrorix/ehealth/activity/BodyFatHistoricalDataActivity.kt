/*
 * Shows body-fat history in a tabbed pager where each tab is a date range handed to a
 * BodyFatHistoricalDataFragment. The adapter reads pageArray on every title and item request, so
 * replacing an entry and then calling notifyDataSetChanged rebuilds the pages. A calendar dialog
 * opened from the selection icon lets the user pick a range of at most 31 days, which replaces the
 * third tab.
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
import com.lorrorix.ehealth.fragment.BodyFatHistoricalDataFragment
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.SimpleDateFormat
import java.util.Date

class BodyFatHistoricalDataActivity : BaseActivity() {

    // Day, week and month pages, all ending today
    var pageArray: Array<Page> = run {
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
        // Six days back, so with today the week tab covers seven calendar days; 24*60*60*1000*6 is
        // 518,400,000 and still fits in Int.
        val aWeekAgo = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 6))
        // The 30L makes the product Long, because 2,592,000,000 would overflow Int.
        val aMonthAgo = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 30L))
        arrayOf(
            Page(title = "日", startDate = date, endDate = date),
            Page(title = "周", startDate = aWeekAgo, endDate = date),
            Page(title = "$aMonthAgo 至 $date", startDate = aMonthAgo, endDate = date)
        )
    }

    class Page(var title: String, var startDate: String, var endDate: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_fat_historical_data)
        initToolbar("历史数据")
        initView()
    }

    inner class ViewPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            super.getPageTitle(position)
            return pageArray[position].title
        }

        override fun getItemPosition(obj: Any): Int {
            super.getItemPosition(obj)
            // Returning POSITION_NONE makes the pager drop and recreate every page on
            // notifyDataSetChanged, so a replaced third Page gets a new fragment with its new
            // dates.
            return POSITION_NONE
        }

        override fun getCount(): Int {
            return pageArray.size
        }

        override fun getItem(position: Int): Fragment {
            // Each call builds a fresh fragment from the page's current dates, so it picks up
            // edits to pageArray.
            return BodyFatHistoricalDataFragment.newInstance(startDate = pageArray[position].startDate, endDate = pageArray[position].endDate)
        }

    }

    private fun initView() {
        // The tabs take their titles from getPageTitle once the adapter is set on the pager in the
        // next line.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.vpHistorical))
        findViewById<ViewPager>(R.id.vpHistorical).adapter = ViewPageAdapter(supportFragmentManager)
        findViewById<ImageView>(R.id.ivSelectionTime).setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_calendar, null)
            // These hold the chosen range for this dialog only and are shared by the calendar
            // listeners and the OK handler.
            var start: String? = null
            var end: String? = null
            view.findViewById<MaterialCalendarView>(R.id.calendarView).selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
            view.findViewById<MaterialCalendarView>(R.id.calendarView).selectionColor = resources.getColor(R.color.colorPrimary)
            view.findViewById<MaterialCalendarView>(R.id.calendarView).setOnRangeSelectedListener { widget, dates ->
                if (dates.size > 31) {
                    ToastUtils.showShort("最多只能选择31天")
                    widget.clearSelection()
                } else {
                    // The calendar's month counts from zero, hence the +1; month 0 and day 5
                    // become "-01-05".
                    start = String.format("%04d-%02d-%02d", dates.first().getYear(), dates.first().month + 1, dates.first().day)
                    end = String.format("%04d-%02d-%02d", dates.last().getYear(), dates.last().month + 1, dates.last().day)
                    view.findViewById<TextView>(R.id.tvTips).text = "$start 至 $end"
                }
            }
            view.findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { widget, date, selected ->
                if (selected) {
                    // A single tapped day drops an earlier range
                    start = null
                    // The tip shows an open-ended range until a full range is chosen.
                    view.findViewById<TextView>(R.id.tvTips).text = "${date.year}-${date.month + 1}-${date.day} 至 "
                }
            }
            AlertDialog.Builder(this).setTitle("请选择时间范围(最多31天)")
                    .setView(view)
                    .setPositiveButton(android.R.string.ok) { di, i ->
                        if (view.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates.isEmpty() || start == null) {
                            ToastUtils.showShort("请选择时间范围")
                        } else {
                            // Only the third tab is replaced; the day and week tabs keep their
                            // ranges.
                            pageArray[2] = Page(title = "$start 至 $end", startDate = start!!, endDate = end)
                            findViewById<ViewPager>(R.id.vpHistorical).adapter!!.notifyDataSetChanged()
                        }
                    }.create()
                    .show()
        }
    }

    companion object {
        /**
         * Opens this screen from any Context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BodyFatHistoricalDataActivity::class.java))
        }
    }

}
