/*
 * Wraps a TimePickerDialog built once at construction with a custom theme, the given start time
 * and 24-hour mode. show() opens it, and the chosen time reaches the listener's onClick.
 */
package com.lorrorix.ehealth.utils

import android.app.Activity
import android.app.TimePickerDialog
import android.widget.TimePicker

import com.lorrorix.ehealth.R

class TimePickerDialogHandler(
    private val baseActivity: Activity,
    hourOfDay: Int,
    minute: Int,
    onClickListener: OnClickListener
) {
    // 使用主题来自定义  TimePickerDialog 的样式显示
    private val timePickerDialog: TimePickerDialog = TimePickerDialog(baseActivity, R.style.TransparentHoloDialog
    , onClickListener::onClick
    , hourOfDay, minute, true)

    fun show() {
        timePickerDialog.show()
    }

    fun interface OnClickListener {
        fun onClick(timePickerDialog: TimePicker, hourOfDay: Int, minute: Int)
    }


}
