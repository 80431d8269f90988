/*
 * Wraps an Android DatePickerDialog whose selectable range and starting date come from separate
 * day, month and year values. The constructor clamps the starting date into min..max and builds
 * the dialog with it. It then sets the picker's minDate to the start of the min day and its
 * maxDate to 23:59:59 on the max day. A chosen date is passed to OnClickListener together with the
 * dialog itself. newInstance splits three Calendars into these fields, so months are zero-based,
 * as Calendar.MONTH gives them, and show() only displays the dialog built in init.
 */
package com.lorrorix.ehealth.utils

import android.app.Activity
import android.app.DatePickerDialog
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import java.text.ParseException
import java.util.Calendar

class DatePickerDialogHandler(
    private val baseActivity: Activity,
    minDay: Int,
    minMonth: Int,
    minYear: Int,
    maxDay: Int,
    maxMonth: Int,
    maxYear: Int,
    day: Int,
    month: Int,
    year: Int,
    private val onClickListener: DatePickerDialogHandler.OnClickListener
) {

    private lateinit var pickerDialog: DatePickerDialog

    init {
        XLog.e("DatePickerDialogHandler.DatePickerDialogHandler(baseActivity = [" + baseActivity + "], minDay = [" + minDay + "], minMonth = [" + minMonth + "], minYear = [" + minYear + "], maxDay = [" + maxDay + "], maxMonth = [" + maxMonth + "], maxYear = [" + maxYear + "], day = [" + day + "], month = [" + month + "], year = [" + year + "], onClickListener = [" + onClickListener + "])")
        val currMonth = month
        val currDay = day
        val currYear = year

        // The current date is kept within min..max as a whole date (year, then month, then day)
        val belowMin = minYear * 10000 + minMonth * 100 + minDay > currYear * 10000 + currMonth * 100 + currDay
        val relDay = if (belowMin) minDay else currDay
        val relMonth = if (belowMin) minMonth else currMonth
        val relYear = if (belowMin) minYear else currYear

        // This check runs on the date already clamped to min, so if min lies after max, the max
        // date wins.
        val aboveMax = maxYear * 10000 + maxMonth * 100 + maxDay < relYear * 10000 + relMonth * 100 + relDay
        val restrictDay = if (aboveMax) maxDay else relDay
        val restrictMonth = if (aboveMax) maxMonth else relMonth
        val restrictYear = if (aboveMax) maxYear else relYear

        // The lambda's year, month and day shadow the constructor parameters. pickerDialog is
        // assigned before any date can be set, and only a ParseException from the listener is
        // caught and printed.
        pickerDialog = DatePickerDialog(baseActivity, R.style.TransparentHoloDialog, DatePickerDialog.OnDateSetListener { picker, year, month, day ->
            try {
                onClickListener.onClick(pickerDialog, year, month, day)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }, restrictYear, restrictMonth, restrictDay)

        val datePicker = pickerDialog.getDatePicker()

        // Calendar.getInstance starts at the current moment, so the time fields are zeroed to put
        // minDate at the very start of the min day.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, minYear)
        calendar.set(Calendar.MONTH, minMonth)
        calendar.set(Calendar.DAY_OF_MONTH, minDay)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        datePicker.minDate = calendar.timeInMillis

        val maxDateCalendar = Calendar.getInstance()
        maxDateCalendar.set(Calendar.YEAR, maxYear)
        maxDateCalendar.set(Calendar.MONTH, maxMonth)
        maxDateCalendar.set(Calendar.DAY_OF_MONTH, maxDay)
        // Pushing the time to 23:59:59 keeps the max day itself selectable.
        maxDateCalendar.set(Calendar.HOUR_OF_DAY, 23)
        maxDateCalendar.set(Calendar.MINUTE, 59)
        maxDateCalendar.set(Calendar.SECOND, 59)
        maxDateCalendar.set(Calendar.MILLISECOND, 0)

        datePicker.maxDate = maxDateCalendar.timeInMillis
    }

    fun show() {
        pickerDialog.show()
    }

    fun interface OnClickListener {
        fun onClick(
            dialog: DatePickerDialog,
            year: Int,
            month: Int,
            day: Int
        )
    }

    companion object {
        val TAG = "DatePickerDialogHandler"

        /**
         * Reads day, month and year from each Calendar in the constructor's parameter order, day
         * first, and ignores the time of day they hold.
         */
        fun newInstance(
            baseActivity: Activity,
            minCalendar: Calendar,
            maxCalendar: Calendar,
            currentCalendar: Calendar,
            onClickListener: DatePickerDialogHandler.OnClickListener
        ): DatePickerDialogHandler {
            return DatePickerDialogHandler(
                baseActivity,
                minCalendar.get(Calendar.DAY_OF_MONTH),
                minCalendar.get(Calendar.MONTH),
                minCalendar.get(Calendar.YEAR),
                maxCalendar.get(Calendar.DAY_OF_MONTH),
                maxCalendar.get(Calendar.MONTH),
                maxCalendar.get(Calendar.YEAR),
                currentCalendar.get(Calendar.DAY_OF_MONTH),
                currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.YEAR),
                onClickListener
            )
        }
    }

}
