/*
 * Lets the user create, edit or delete a health-testing reminder: a time, a phone number, a set of
 * test types and a set of repeat days. The screen opens empty or filled from the optional reminder
 * passed to start, and that reminder is kept in reminderData. Saving turns the ticked boxes into
 * comma-separated number codes and sends them with the time and phone number to the server.
 * Deleting asks for confirmation first. After either call succeeds, a broadcast tells the reminder
 * list to reload and this screen closes.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog

import com.blankj.utilcode.util.ToastUtils
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiRemindList
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TimePickerDialogHandler
import com.lorrorix.ehealth.utils.TipsUtil
import com.pritatia.android.LBroadcast

import java.util.Calendar
import java.util.GregorianCalendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HealthTestingReminderAddActivity : BaseActivity() {

    /**
     * Five test-type boxes with view ids cb1 to cb5; the box at index i stands for type code i +
     * 1.
     */
    lateinit var typeCheckBoxArray: Array<CheckBox>
    /**
     * Seven repeat boxes with view ids cb01 to cb07; the box at index i stands for loop code i +
     * 1.
     */
    lateinit var timeCheckBoxArray: Array<CheckBox>

    private var reminderData: ApiRemindList.DataArray? = null

    companion object {
        /**
         * Leaving data null opens the screen for a new reminder, and passing a reminder opens it
         * for editing.
         */
        fun start(context: Context, data: ApiRemindList.DataArray? = null) {
            val intent = Intent(context, HealthTestingReminderAddActivity::class.java)
            intent.putExtra("data", data)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_testing_reminder_add)
        // This is null when start was called without a reminder, and that is what hides the delete
        // button below.
        reminderData = intent.getParcelableExtra("data")

        initToolbar("健康检测提醒")
        initView()
    }

    private fun initView() {
        //选择时间
        findViewById<TextView>(R.id.tvTime).setOnClickListener {
            // The picker opens at the current hour and minute, not at the time already shown.
            val myCalendar = GregorianCalendar()
            TimePickerDialogHandler(
                this,
                myCalendar.get(Calendar.HOUR_OF_DAY),
                myCalendar.get(Calendar.MINUTE),
                object : TimePickerDialogHandler.OnClickListener {
                    override fun onClick(timePickerDialog: TimePicker, hourOfDay: Int, minute: Int) {
                        // The time is zero-padded to HH:mm, so hour 9 and minute 5 show as
                        // "09:05".
                        findViewById<TextView>(R.id.tvTime).text =
                             String.format("%02d:%02d", hourOfDay, minute)
                    }
                }
            ).show()
        }

        //选择类型
        typeCheckBoxArray = Array(5) {
            // Ids are looked up by name, so the layout must declare cb1 to cb5 for the boxes to be
            // found.
            val resId = resources.getIdentifier("cb${it + 1}", "id", packageName)
            findViewById<CheckBox>(resId)
        }

        //选择周期
        timeCheckBoxArray = Array(7) {
            val resId = resources.getIdentifier("cb0${it + 1}", "id", packageName)
            findViewById<CheckBox>(resId)
        }

        //保存
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }

        //删除
        findViewById<Button>(R.id.btnDel).setOnClickListener { delete(reminderData?.remindId ?: 0) }

        //填充提醒数据
        reminderData?.let {
            //时间
            findViewById<TextView>(R.id.tvTime).text = reminderData!!.remindTime

            //电话
            findViewById<EditText>(R.id.etPhone).setText(reminderData!!.mobile)

            //类型
            it.remindType?.let { types ->
                if (types.isNotEmpty()) {
                    // A stored value of "1,3" ticks the first and third type boxes, and parts that
                    // are not numbers are skipped.
                    types.split(",").forEach { type ->
                        val typeInt = type.toIntOrNull()
                        if (typeInt != null) {
                            typeCheckBoxArray[typeInt - 1].isChecked = true
                        }
                    }
                }
            }

            //周期
            it.remindLoop?.let { loops ->
                if (loops.isNotEmpty()) {
                    loops.split(",").forEach { loop ->
                        val loopInt = loop.toIntOrNull()
                        if (loopInt != null) {
                            timeCheckBoxArray[loopInt - 1].isChecked = true
                        }
                    }
                }
            }

            // Only an existing reminder can be deleted, so the button is shown only in edit mode.
            findViewById<Button>(R.id.btnDel).visibility = View.VISIBLE
        } ?: let {
            findViewById<Button>(R.id.btnDel).visibility = View.GONE
        }
    }


    //调用保存
    private fun save() {
        // A new reminder gets id 0 and the current time and phone text; the empty type and loop
        // strings are filled in just below.
        if (reminderData == null) {
            reminderData = ApiRemindList.DataArray(0,
                findViewById<TextView>(R.id.tvTime).text.toString(),
                "", "",
                findViewById<EditText>(R.id.etPhone).text.toString(),
                1
                )
        }

        // The type codes are rebuilt from scratch on each save, in box order, so ticking boxes 4
        // and 1 gives "1,4".
        reminderData!!.remindType = ""
        for (i in 0 until typeCheckBoxArray.size) {
            if (typeCheckBoxArray[i].isChecked) {
                reminderData!!.remindType = if (reminderData!!.remindType!!.isEmpty()) {
                    reminderData!!.remindType!! + (i + 1)
                } else {
                    reminderData!!.remindType!! + "," + (i + 1)
                }
            }
        }

        reminderData!!.remindLoop = ""
        for (i in 0 until timeCheckBoxArray.size) {
            if (timeCheckBoxArray[i].isChecked) {
                reminderData!!.remindLoop = if (reminderData!!.remindLoop!!.isEmpty()) {
                    reminderData!!.remindLoop!! + (i + 1)
                } else {
                    reminderData!!.remindLoop!! + "," + (i + 1)
                }
            }
        }

        // The phone and time are read again here so that edits made in edit mode are saved too.
        reminderData!!.mobile = findViewById<EditText>(R.id.etPhone).text.toString()
        reminderData!!.remindTime = findViewById<TextView>(R.id.tvTime).text.toString()

        // If this check fails, a reminder built above stays in reminderData, so the next save
        // reuses it with id 0.
        if (reminderData!!.remindType.isNullOrEmpty()
            || reminderData!!.remindLoop.isNullOrEmpty()
            || reminderData!!.mobile.isNullOrEmpty()
            || reminderData!!.remindTime.isNullOrEmpty()) {

            ToastUtils.showShort("请完整填写")
            return
        }

        // New and edited reminders use this same call, and they differ only by remindId, which is
        // 0 for a reminder built here.
        RetrofitHelper.service(ApiMineService::class.java).addCheckRemind(
            reminderData!!.remindTime!!,
            reminderData!!.remindType!!,
            reminderData!!.remindLoop!!,
            reminderData!!.mobile!!,
            reminderData!!.remindId!!
        ).enqueue(object : Callback<ApiGeneral> {
            // A reply the server refuses shows its message and keeps this screen open; otherwise
            // the list is refreshed and this screen closes.
            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                if (!RetrofitHelper.isSuccess(response)) return
                // The broadcast is keyed by the list screen's simple class name, so that screen
                // reloads before this one closes.
                LBroadcast.send(HealthTestingReminderActivity::class.java.simpleName, LBroadcast.CMD.REFRESH)
                finish()
            }
            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                // On a network or parsing failure a general error tip is shown, and the screen
                // stays open for another try.
                TipsUtil.showFailure()
            }
        })
    }

    /**
     * The server is called only after the user confirms in the dialog.
     */
    private fun delete(remindId: Int) {
        AlertDialog.Builder(this)
            .setMessage("是否要删除当前记录")
            .setPositiveButton("删除") { _, _ ->
                RetrofitHelper.service(ApiMineService::class.java).delCheckRemind(remindId)
                    .enqueue(object : Callback<ApiGeneral> {
                        override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                            // The same refresh-and-close steps as in save run after the delete
                            // succeeds.
                            if (!RetrofitHelper.isSuccess(response)) return
                            LBroadcast.send(HealthTestingReminderActivity::class.java.simpleName, LBroadcast.CMD.REFRESH)
                            finish()
                        }
                        override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                            TipsUtil.showFailure()
                        }
                    })
            }.setNegativeButton("取消", null).create().show()
    }
}
