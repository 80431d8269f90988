/*
 * Lets the user enter one blood sugar reading by hand, or view and delete an existing record.
 * start passes an optional record as an intent extra, onCreate reads it into data, and initView
 * sets up one of two modes: a read-only view with a delete button, or an entry form with the
 * patient fields hidden. BGForm holds the chosen measurement period and timestamp, which the radio
 * group and the date-then-time pickers fill in. Save checks the value, period and time, then posts
 * through ApCheckApiService. A successful delete or save sends a local broadcast whose action is
 * BloodSugarHistoricalDataFragment's simple name.
 */
package com.lorrorix.ehealth.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BloodSugarHistoricalDataFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiXueTangDataByDay
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TimePickerDialogHandler
import com.lorrorix.ehealth.utils.TipsUtil

import java.util.Calendar
import java.util.GregorianCalendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BloodSugarManualActivity : BaseActivity() {

    /**
     * Null means a new entry. onCreate assigns it from the intent before initView runs, and
     * initView branches on it.
     */
    var data: ApiXueTangDataByDay.DataArrayBean? = null
    /**
     * Shared by the picker and radio callbacks and read by the save handler, so it outlives any
     * single dialog.
     */
    var bgForm: BGForm = BGForm()

    /**
     * A timeType of 0 means no period has been chosen, and an empty recordTime means no time has
     * been picked; the save handler rejects both. recordDate only carries the picked date from the
     * date dialog to the time dialog.
     */
    class BGForm {
        var recordType = 0
        var timeType = 0
        var dataValue = ""
        var recordTime = ""
        var recordDate = ""
    }

    companion object {

        /**
         * Leaving data null opens the screen in entry mode. The record travels as a Serializable
         * extra, which onCreate casts back.
         */
        fun start(context: Context, data: ApiXueTangDataByDay.DataArrayBean? = null) {
            val intent = Intent(context, BloodSugarManualActivity::class.java)
            intent.putExtra("data", data)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_sugar_manual)
        // The cast is to a nullable type, so a missing extra gives entry mode instead of an
        // exception.
        data = intent.getSerializableExtra("data") as ApiXueTangDataByDay.DataArrayBean?

        initToolbar("手动录入")


        initView()
    }

    private fun initView() {
        // The local copy of the mutable property lets the null check smart-cast data for the rest
        // of this branch.
        val data = data
        if (data != null) {
            // Existing record: show it read-only and allow deletion
            findViewById<EditText>(R.id.etBGVariable).setText(data.dataValue)
            // Seeding recordTime means the save checks see a time already set. A null recordTime
            // becomes "".
            bgForm.recordTime = data.recordTime ?: ""
            findViewById<TextView>(R.id.tvMeasuringTime).text = bgForm.recordTime.toString()
            bgForm.timeType = data.timeType
            when (data.timeType) {
                1 -> findViewById<RadioGroup>(R.id.rgBG).check(R.id.rbBG1)
                2 -> findViewById<RadioGroup>(R.id.rgBG).check(R.id.rbBG2)
                3 -> findViewById<RadioGroup>(R.id.rgBG).check(R.id.rbBG3)
                4 -> findViewById<RadioGroup>(R.id.rgBG).check(R.id.rbBG4)
            }

            findViewById<EditText>(R.id.etName).setText(data.relName)
            findViewById<TextView>(R.id.tvBirthDate).text = data.birth
            findViewById<EditText>(R.id.etRelativesOfThePhone).setText(data.mobile)
            // Sex 1 checks rbSex1 and 2 checks rbSex2. On save the mapping is reversed: rbSex1
            // checked sends 1, and anything else sends 2.
            when (data.sex) {
                1 -> findViewById<RadioButton>(R.id.rbSex1).isChecked = true
                2 -> findViewById<RadioButton>(R.id.rbSex2).isChecked = true
            }
            // Only the reading, its period and its time are locked. Name, birth date and phone
            // stay editable.
            findViewById<EditText>(R.id.etBGVariable).isEnabled = false
            findViewById<RadioButton>(R.id.rbBG1).isEnabled = false
            findViewById<RadioButton>(R.id.rbBG2).isEnabled = false
            findViewById<RadioButton>(R.id.rbBG3).isEnabled = false
            findViewById<RadioButton>(R.id.rbBG4).isEnabled = false
            findViewById<LinearLayout>(R.id.llMeasuringTime).isEnabled = false

            findViewById<Button>(R.id.btnDel).setOnClickListener {
                val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
                val api = RetrofitHelper.service(ApCheckApiService::class.java)
                // The record's dataId identifies which row to delete.
                api.delXueTangData(this.data!!.dataId)
                    .enqueue(object : Callback<ApiGeneral?> {
                        override fun onFailure(call: Call<ApiGeneral?>, t: Throwable) {
                            progressDialog.dismiss()
                            TipsUtil.showFailure()
                        }

                        override fun onResponse(call: Call<ApiGeneral?>, response: Response<ApiGeneral?>) {
                            progressDialog.dismiss()

                            try {
                                // A null body throws here and falls into the catch, which shows
                                // the generic error toast. The server's msg is shown without
                                // checking a status.
                                val body = response.body()!!
                                ToastUtils.showShort(body.msg)
                                // The receiver is matched by the plain action string equal to the
                                // fragment's simple class name, so the history list reloads before
                                // this screen closes.
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodSugarHistoricalDataFragment::class.java.simpleName))
                                finish()
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
            }
            findViewById<Button>(R.id.btnDel).visibility = View.VISIBLE
        } else {
            // In entry mode the patient rows are only hidden. Save still reads their views, so it
            // sends their current contents, by default empty text, and sex 2 unless rbSex1 is
            // checked.
            findViewById<Button>(R.id.btnDel).visibility = View.GONE

            findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llGender).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBirthDate).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRelativesOfThePhone).visibility = View.GONE

        }

        findViewById<LinearLayout>(R.id.llBirthDate).setOnClickListener {
            val maxDateCalendar = GregorianCalendar()
            val minDateCalendar = GregorianCalendar()
            val defaultDateCalendar = GregorianCalendar()
            // Only the year is replaced, so month and day stay at today's. The upper limit is
            // therefore today's month and day in 2050, and the lower limit is the same day in
            // 1900.
            maxDateCalendar[Calendar.YEAR] = 2050
            minDateCalendar[Calendar.YEAR] = 1900
            defaultDateCalendar.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(
                this,
                minDateCalendar,
                maxDateCalendar,
                defaultDateCalendar,
                object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(
                        dialog: DatePickerDialog,
                        year: Int,
                        month: Int,
                        dayOfMonth: Int
                    ) {
                        val tv = findViewById<TextView>(R.id.tvBirthDate)
                        // The picker's month is zero-based. For example, year 1990, month 0, day 5
                        // gives "1990-01-05".
                        tv.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    }
                }).show()
        }

        // This maps the checked button back to codes 1 to 4. An unmatched checkedId such as -1
        // leaves the previous timeType in place.
        findViewById<RadioGroup>(R.id.rgBG).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rbBG1 -> bgForm.timeType = 1
                R.id.rbBG2 -> bgForm.timeType = 2
                R.id.rbBG3 -> bgForm.timeType = 3
                R.id.rbBG4 -> bgForm.timeType = 4
            }
        }

        // Pick the date first, then the time of day
        findViewById<LinearLayout>(R.id.llMeasuringTime).setOnClickListener {
            // The same 1900 to 2050 year window as the birth date picker, with today as the
            // default.
            val maxDateCalendar = GregorianCalendar()
            val minDateCalendar = GregorianCalendar()
            val defaultDateCalendar = GregorianCalendar()
            maxDateCalendar[Calendar.YEAR] = 2050
            minDateCalendar[Calendar.YEAR] = 1900
            defaultDateCalendar.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(
                this,
                minDateCalendar,
                maxDateCalendar,
                defaultDateCalendar,
                object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(
                        dialog: DatePickerDialog,
                        year: Int,
                        month: Int,
                        dayOfMonth: Int
                    ) {
                        // The date is stored before the time dialog opens, because the time
                        // callback builds the full timestamp from it.
                        bgForm.recordDate =
                            String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)

                        val calendar = GregorianCalendar()
                        // The time dialog starts at the current hour and minute.
                        TimePickerDialogHandler(this@BloodSugarManualActivity, calendar[Calendar.HOUR_OF_DAY],
                            calendar[Calendar.MINUTE], object : TimePickerDialogHandler.OnClickListener {
                                override fun onClick(
                                    timePickerDialog: TimePicker,
                                    hourOfDay: Int,
                                    minute: Int
                                ) {
                                    // For hour 8 and minute 5 this appends " 08:05:00" to the
                                    // stored date. If the time dialog is dismissed without
                                    // confirming, recordDate changes but recordTime and the label
                                    // keep their earlier values.
                                    bgForm.recordTime = String.format("%s %02d:%02d:00", bgForm.recordDate, hourOfDay, minute)
                                    findViewById<TextView>(R.id.tvMeasuringTime).text = bgForm.recordTime
                                }
                            }).show()
                    }
                }).show()
        }


        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Only emptiness is checked. The text is sent unparsed, with no range check.
            if (findViewById<EditText>(R.id.etBGVariable).text.toString().isEmpty()) {
                ToastUtils.showShort("请输入你的血糖值")
                return@setOnClickListener
            }
            // The checks run in order, and the first one that fails shows its toast and stops the
            // save.
            if (bgForm.timeType == 0) {
                ToastUtils.showShort("请选择你的测量时段")
                return@setOnClickListener
            }
            if (bgForm.recordTime.isEmpty()) {
                ToastUtils.showShort("请选择你的测量时间")
                return@setOnClickListener
            }
            val progressDialog = DialogUtils.showProgressDialog(this, "请稍候")
            val service = RetrofitHelper.service(ApCheckApiService::class.java)

            // The reading, timestamp, period code, a fixed 2, the patient fields and the record id
            // are passed positionally. A new entry sends id 0, and an opened record sends its own
            // dataId.
            service.addXueTangData(
                findViewById<EditText>(R.id.etBGVariable).text.toString(),
                bgForm.recordTime,
                bgForm.timeType,
                2,
                findViewById<EditText>(R.id.etName).text.toString(),
                if (findViewById<RadioButton>(R.id.rbSex1).isChecked) 1 else 2,
                findViewById<TextView>(R.id.tvBirthDate).text.toString(),
                findViewById<EditText>(R.id.etRelativesOfThePhone).text.toString(),
                this.data?.dataId ?: 0
            )
                .enqueue(object : Callback<GsonAddDataResult?> {
                    override fun onFailure(
                        call: Call<GsonAddDataResult?>,
                        t: Throwable
                    ) {
                        progressDialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(
                        call: Call<GsonAddDataResult?>,
                        response: Response<GsonAddDataResult?>
                    ) {
                        progressDialog.dismiss()
                        try {
                            // When isSuccess is false, the progress dialog closes with no message
                            // and the screen stays open.
                            if (RetrofitHelper.isSuccess(response)) {
                                ToastUtils.showShort(response.body()!!.msg)
                                // The history list is told to refresh. With no url the screen
                                // closes; with a url, the web dialog opens and this screen stays
                                // open.
                                if (response.body()!!.url.isNullOrEmpty()) {
                                    LocalBroadcastManager.getInstance(this@BloodSugarManualActivity.applicationContext)
                                        .sendBroadcast(Intent(BloodSugarHistoricalDataFragment::class.java.simpleName))
                                    finish()
                                }else {
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodSugarHistoricalDataFragment::class.java.simpleName))
                                    DialogUtils.showWeb(this@BloodSugarManualActivity, response.body()!!.url!!, true)
                                }
                            }
                        } catch (e: Exception) {
                            // A null body or url throws into this catch, which logs the exception
                            // and shows the generic error toast.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
        }


    }
}
