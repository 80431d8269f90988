/*
 * Shows blood pressure history as three tabs, each a fragment bound to a start and end date
 * string. The tab ranges are today, the last seven days, and the last 30 days; the third can be
 * replaced with a range picked in a calendar dialog. `pageArray` is shared by the adapter and the
 * dialog. After the dialog overwrites index 2, `notifyDataSetChanged` together with
 * `POSITION_NONE` makes the pager rebuild its fragments with the new dates.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.blankj.utilcode.util.ToastUtils
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BloodPressureHistoricalDataFragment
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import kotlinx.android.synthetic.main.activity_blood_sugar_historical_data.*
import kotlinx.android.synthetic.main.dialog_calendar.view.*

import java.text.SimpleDateFormat
import java.util.Date

class BloodPressureHistoricalDataActivity : BaseActivity() {
    /**
     * Holds the title and date bounds of each tab, and the adapter reads it on every call. Index 2
     * is the only entry that changes after construction.
     */
    var pageArray: Array<Page>

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BloodPressureHistoricalDataActivity::class.java)
            context.startActivity(intent)
        }
    }

    init {

        // Runs when the object is built, so the ranges are fixed at that moment and use the
        // default time zone. Going back 6 days gives seven calendar days counting today; going
        // back 30 days gives 31.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
        val weekAgo = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000L))
        val monthAgo = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        pageArray = arrayOf(
                Page("日", today, today),
                Page("周", weekAgo, today),
                Page("$monthAgo 至 $today", monthAgo, today)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_sugar_historical_data)
        initToolbar("历史数据")
        initView()
    }

    private fun initView() {
        // The tab labels come from the adapter's `getPageTitle`.
        tabs.setupWithViewPager(vpHistorical)
        vpHistorical.adapter = ViewPageAdapter(supportFragmentManager)
        ivSelectionTime.setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_calendar, null)
            view.calendarView.selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
            view.calendarView.selectionColor = resources.getColor(R.color.colorPrimary)
            // Start and end of the range picked in the calendar
            var startTime: String? = null
            var endTime: String ?= null
            view.calendarView.setOnRangeSelectedListener { widget, dates ->
                if (dates.size > 31) {
                    ToastUtils.showShort("最多只能选择31天")
                    widget.clearSelection()
                    return@setOnRangeSelectedListener
                }

                // The +1 shifts the calendar's month up by one, so month 0 prints as 01.
                startTime = String.format("%04d-%02d-%02d", dates.first().year, dates.first().month + 1, dates.first().day)
                endTime = String.format("%04d-%02d-%02d", dates.last().year, dates.last().month + 1, dates.last().day)
                view.tvTips.text = "$startTime 至 $endTime"
            }
            view.calendarView.setOnDateChangedListener { _, date, selected ->
                if (selected) {
                    // One tapped date shows an open range until the end date is picked, and drops
                    // an earlier range.
                    startTime = null
                    // Unlike the range text, this date is not zero-padded.
                    view.tvTips.text = "${date.year}-${date.month + 1}-${date.day}" + " 至 "
                }
            }
            AlertDialog.Builder(this@BloodPressureHistoricalDataActivity)
                    .setTitle("请选择时间范围(最多31天)")
                    .setView(view)
                    .setPositiveButton(android.R.string.ok){ _, _ ->
                        val selectedDates = view.calendarView.selectedDates
                        // A single tapped date fills selectedDates but not startTime, so OK is
                        // refused until a full range is picked.
                        if (selectedDates.isEmpty() || startTime == null) {
                            ToastUtils.showShort("请选择时间范围")
                            return@setPositiveButton
                        }
                        // A null `endTime` is accepted because `Page.endDate` is nullable.
                        pageArray[2] = Page("$startTime 至 $endTime", startTime!!, endTime)
                        vpHistorical.adapter!!.notifyDataSetChanged()
                    }
                    .create()
                    .show()
        }
    }

    /**
     * Only the visible fragment is resumed; the others stay at a lower lifecycle state.
     */
    inner class ViewPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getPageTitle(position: Int): CharSequence {
            super.getPageTitle(position)
            return pageArray[position].title
        }

        override fun getItemPosition(obj: Any): Int {
            super.getItemPosition(obj)
            // Marking every item as changed makes `notifyDataSetChanged` recreate all fragments,
            // so a replaced range is loaded rather than the cached fragment being kept.
            return POSITION_NONE
        }

        override fun getCount(): Int {
            return pageArray.size
        }

        override fun getItem(position: Int): Fragment {
            // A new fragment is built from the current entry, so edits to `pageArray` reach it on
            // the next rebuild.
            return BloodPressureHistoricalDataFragment.newInstance(pageArray[position].startDate, pageArray[position].endDate)
        }
    }

    /**
     * Dates are `yyyy-MM-dd` strings; `title` is what the tab shows.
     */
    class Page(var title: String, var startDate: String, var endDate: String?)
}
