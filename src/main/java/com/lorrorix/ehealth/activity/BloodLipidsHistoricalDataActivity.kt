/*
 * Shows blood-lipid history as three tabbed pages, each a fragment built for a start and end date.
 * The activity fills pageArray with today, the last seven days and the last thirty-one days, and
 * ViewPageAdapter reads titles and date pairs from that array. The calendar dialog lets the user
 * pick a range, which replaces the third entry. It then refreshes the adapter so the pager
 * rebuilds its fragments with the new dates.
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
import com.lorrorix.ehealth.fragment.BloodLipidsHistoricalDataFragment
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.text.SimpleDateFormat
import java.util.Date

class BloodLipidsHistoricalDataActivity : BaseActivity() {
    /**
     * Holds one Page per tab, in tab order; the adapter indexes it by pager position, so its size
     * sets the tab count.
     */
    var pageArray: Array<Page>

    init {
        val dateDay = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
        // The L on the last factor makes the product a Long: 30 * 24 * 60 * 60 * 1000 is
        // 2,592,000,000, which is past Int's maximum of 2,147,483,647. The six-day offset plus
        // today gives a seven-day window.
        val dateWeek = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000L))
        val dateMonth = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L))
        // Order matters: the confirm handler overwrites index 2, so the custom-range page must
        // stay third.
        pageArray = arrayOf(
            Page("日", dateDay, dateDay),
            Page("周", dateWeek, dateDay),
            Page("$dateMonth 至 $dateDay", dateMonth, dateDay)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_sugar_historical_data)
        initToolbar("历史数据")
        initView()
    }

    private fun initView() {
        // The tab labels come from the adapter's getPageTitle once the adapter is attached on the
        // next line.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.vpHistorical))
        findViewById<ViewPager>(R.id.vpHistorical).adapter = ViewPageAdapter(supportFragmentManager)

        findViewById<ImageView>(R.id.ivSelectionTime).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.dialog_calendar, null)
            // Range mode makes the calendar report a whole span through the range listener rather
            // than single dates.
            dialogView.findViewById<MaterialCalendarView>(R.id.calendarView).selectionMode = MaterialCalendarView.SELECTION_MODE_RANGE
            dialogView.findViewById<MaterialCalendarView>(R.id.calendarView).selectionColor = resources.getColor(R.color.colorPrimary)
            var beginDate: String? = null
            var endDate: String? = null
            dialogView.findViewById<MaterialCalendarView>(R.id.calendarView).setOnRangeSelectedListener { widget, dates ->
                if (dates.size > 31) {
                    ToastUtils.showShort("最多只能选择31天")
                    widget.clearSelection()
                } else {
                    // The month is shifted by one before formatting, so a month value of 0 becomes
                    // "01"; both ends are zero-padded to yyyy-MM-dd.
                    beginDate = String.format("%04d-%02d-%02d", dates.first().year, dates.first().month + 1, dates.first().day)
                    endDate = String.format("%04d-%02d-%02d", dates.last().year, dates.last().month + 1, dates.last().day)
                    dialogView.findViewById<TextView>(R.id.tvTips).text = "$beginDate 至 $endDate"
                }
            }

            dialogView.findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { widget, date, selected ->
                if (selected) {
                    // A single tap shows only the start with an open end until a range is chosen,
                    // and drops an earlier range.
                    beginDate = null
                    dialogView.findViewById<TextView>(R.id.tvTips).text = "${date.year}-${date.month + 1}-${date.day} 至 "
                }
            }

            AlertDialog.Builder(this)
                .setTitle("请选择时间范围(最多31天)")
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (dialogView.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates.isEmpty() || beginDate == null) {
                        ToastUtils.showShort("请选择时间范围")
                    } else {
                        // The third tab shows the custom range picked by the user
                        val title = "$beginDate 至 $endDate"
                        pageArray[2] = Page(title, beginDate!!, endDate)
                        // notifyDataSetChanged together with getItemPosition returning
                        // POSITION_NONE makes the pager drop its old fragments. It rebuilds them
                        // through getItem with the new dates.
                        findViewById<ViewPager>(R.id.vpHistorical).adapter!!.notifyDataSetChanged()
                    }
                }
                .create()
                .show()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BloodLipidsHistoricalDataActivity::class.java))
        }
    }

    /**
     * With this behavior only the visible fragment is resumed; the others are held at a lower
     * lifecycle state.
     */
    inner class ViewPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            // The base result is discarded; the title always comes from pageArray.
            super.getPageTitle(position)
            return pageArray[position].title
        }

        // Forces pages to be recreated when the page data changes
        override fun getItemPosition(obj: Any): Int {
            super.getItemPosition(obj)
            return POSITION_NONE
        }

        override fun getCount(): Int {
            return pageArray.size
        }

        /**
         * Each call builds a new fragment from the page's current dates, so a replaced Page takes
         * effect on the rebuild.
         */
        override fun getItem(position: Int): Fragment {
            return BloodLipidsHistoricalDataFragment.newInstance(pageArray[position].startDate, pageArray[position].endDate)
        }

    }


    /**
     * endDate is nullable because the range listener's endDate variable is declared as String?.
     */
    class Page(var title: String, var startDate: String, var endDate: String?)
}
