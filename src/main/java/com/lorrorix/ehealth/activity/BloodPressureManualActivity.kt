/*
 * Lets the user enter a blood-pressure reading by hand, or view and delete an existing one. The
 * optional record passed to start is read back in onCreate, and initView branches on it. With a
 * record, the fields are filled, the readings are locked and a delete button calls delXueYaData.
 * Without one, the personal-info rows are hidden. Both modes fill the shared form from the radio
 * group and the date and time pickers. Save sends it with the text fields through addXueYaData,
 * then broadcasts to the history fragment.
 */
package com.lorrorix.ehealth.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TimePicker

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BloodPressureHistoricalDataFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiXueYaDataByDay
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TimePickerDialogHandler
import com.lorrorix.ehealth.utils.TipsUtil

import java.util.Calendar
import java.util.GregorianCalendar

import kotlinx.android.synthetic.main.activity_blood_pressure_manual.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BloodPressureManualActivity : BaseActivity() {
    companion object {
        /**
         * The extra key "data" must match the one read in onCreate; leaving the default null opens
         * the screen in create mode.
         */
        fun start(context: Context, dataArrayBean : ApiXueYaDataByDay.DataArrayBean? = null) {
            val starter = Intent(context, BloodPressureManualActivity::class.java)
            starter.putExtra("data", dataArrayBean)
            context.startActivity(starter)
        }
    }

    /**
     * A non-null value selects view mode; it is assigned only in onCreate.
     */
    var data: ApiXueYaDataByDay.DataArrayBean? = null
    /**
     * Carries the date picked in the first dialog into the nested time-picker callback, which
     * combines it with the chosen time.
     */
    var recordDate: String? = null
    /**
     * Only timeType and recordTime of this object are read on save; timeType 0 means no period was
     * chosen, and Save rejects that.
     */
    var form = ApiXueYaDataByDay.DataArrayBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_pressure_manual)
        // A missing extra casts to null, which leads initView into its create-mode branch.
        data = intent.getSerializableExtra("data") as ApiXueYaDataByDay.DataArrayBean?
        initToolbar("手动录入")
        initView()
    }

    private fun initView() {
        if (data != null) {
            data?.apply {
                et1.setText(highValue.toString())
                et2.setText(lowValue.toString())
                et3.setText(heartValue.toString())

                when (timeType) {
                    1 -> {
                        rgBG.check(R.id.rbBG1)
                    }
                    2 -> {
                        rgBG.check(R.id.rbBG2)
                    }
                }
                // The change listener on rgBG is attached later in initView, so the check above
                // does not reach form; the value is copied here by hand.
                form.timeType = timeType

                etName.setText(relName)
                tvBirthDate.setText(birth)
                etRelativesOfThePhone.setText(mobile)

                // Values other than 1 or 2 leave both buttons unchecked, and Save then sends 2
                // because rbSex1 is not checked.
                when (sex) {
                    1 -> {
                        rbSex1.isChecked = true
                    }
                    2 -> {
                        rbSex2.isChecked = true
                    }
                }

                // The readings, time and period are locked, while name, birth date, phone and sex
                // stay editable; Save in this mode resends the existing readings with the record's
                // dataId.
                et1.isEnabled = false
                et2.isEnabled = false
                et3.isEnabled = false
                llMeasuringTime.isEnabled = false
                rbBG1.isEnabled = false
                rbBG2.isEnabled = false

                // A null time becomes an empty string, which the Save check treats as missing.
                form.recordTime = recordTime ?: ""
                tvMeasuringTime.text = form.recordTime.toString()



                btnDel.visibility = View.VISIBLE
                // data is non-null inside this branch, so the forced dataId read at the call
                // cannot meet null here.
                btnDel.setOnClickListener {
                    val progress = DialogUtils.showProgressDialog(this@BloodPressureManualActivity, "请稍候")
                    RetrofitHelper.service(ApCheckApiService::class.java)
                        .delXueYaData(data!!.dataId)
                        .enqueue(object : Callback<ApiGeneral> {
                            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                                progress.dismiss()

                                try {
                                    // A null body throws here, so the catch shows the error toast
                                    // and the broadcast and finish are skipped.
                                    ToastUtils.showShort(response.body()!!.msg)

                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodPressureHistoricalDataFragment::class.java.simpleName))
                                    finish()
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }

                            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                progress.dismiss()
                                TipsUtil.showFailure()
                            }
                        })

                }
            }


        } else {
            btnDel.visibility = View.GONE
            llName.visibility = View.GONE
            llGender.visibility = View.GONE
            llBirthDate.visibility = View.GONE
            llRelativesOfThePhone.visibility = View.GONE
        }

        // The picker is bounded to the years 1900 through 2050; the other fields of both bounds
        // keep the current month, day and time, and it opens on today.
        llBirthDate.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendar = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendar.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler
                .newInstance(this, calendarMin, calendarMax, calendar, object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                        // DatePicker months start at 0, hence the +1; year 1985, month 0, day 7
                        // gives "1985-01-07".
                        tvBirthDate.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth))
                    }
                })
                .show()
        }

        // Maps the two period buttons to timeType 1 and 2; any other id leaves form unchanged.
        rgBG.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rbBG1 -> {
                    form.timeType = 1
                }
                R.id.rbBG2 -> {
                    form.timeType = 2
                }
            }
        }

        // Picking runs in two stages, date then time, and recordTime changes only after both
        // dialogs complete, so cancelling the time dialog keeps the previous value.
        llMeasuringTime.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendar = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendar.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler
                .newInstance(this, calendarMin, calendarMax, calendar, object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                        recordDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)


                        // A fresh calendar makes the time picker open on the current hour and
                        // minute.
                        val calendar = GregorianCalendar()
                        TimePickerDialogHandler(
                                this@BloodPressureManualActivity,
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                object : TimePickerDialogHandler.OnClickListener {
                                    override fun onClick(timePickerDialog: TimePicker, hourOfDay: Int, minute: Int) {
                                        // Seconds are fixed at 00; hour 8 and minute 5 append "
                                        // 08:05:00" to the stored date string.
                                        form.recordTime = String.format("%s %02d:%02d:00", recordDate, hourOfDay, minute)
                                        tvMeasuringTime.text = form.recordTime
                                    }
                                })
                                .show()
                    }
                })
                .show()
        }


        btnSave.setOnClickListener {
            // All three readings must be non-empty, a measuring time set and a period chosen
            // before any request is made.
            if (!et1.text.toString().isNotEmpty() ||
                !et2.text.toString().isNotEmpty() ||
                !et3.text.toString().isNotEmpty() ||
                form.recordTime.isNullOrEmpty() ||
                form.timeType == 0) {

                ToastUtils.showShort("请完整地录入信息")
                return@setOnClickListener
            }






            // The progress dialog is dismissed in both callbacks, whatever the outcome.
            val progress = DialogUtils.showProgressDialog(this@BloodPressureManualActivity, "请稍候")
            // Arguments go high, low and heart values, time, the literal 2, period, name, sex,
            // birth date and phone, then the record id, which is 0 when creating.
            RetrofitHelper.service(ApCheckApiService::class.java)
                .addXueYaData(
                    et1.text.toString().toInt(),
                    et2.text.toString().toInt(),
                    et3.text.toString().toInt(),

                    form.recordTime!!,
                    2,
                    form.timeType,
                    etName.text.toString(),
                    if (rbSex1.isChecked) 1 else 2,
                    tvBirthDate.text.toString(),
                    etRelativesOfThePhone.text.toString(),
                    data?.dataId ?: 0
                )
                .enqueue(object : Callback<GsonAddDataResult> {
                    override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                        progress.dismiss()

                        try {
                            // On a non-success response nothing is shown and the screen stays open
                            // with its input.
                            if (RetrofitHelper.isSuccess(response)) {
                                ToastUtils.showShort(response.body()!!.msg)

                                // The history fragment is told by a broadcast named after its class.
                                // If a url comes back, it opens in a web dialog and the screen
                                // stays; otherwise the screen closes.
                                if (!response.body()!!.url.isNullOrEmpty()) {
                                    // The screen is not finished here, so the web dialog opens
                                    // over it.
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodPressureHistoricalDataFragment::class.java.simpleName))
                                    DialogUtils.showWeb(this@BloodPressureManualActivity, response.body()!!.url!!, true)
                                } else {
                                    LocalBroadcastManager
                                        .getInstance(applicationContext)
                                        .sendBroadcast(Intent(BloodPressureHistoricalDataFragment::class.java.simpleName))

                                    finish()
                                }

                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }

                    // On a transport failure only a generic tip is shown and the screen stays, so
                    // the entered values remain for a retry.
                    override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                        progress.dismiss()
                        TipsUtil.showFailure()
                    }
                })
        }
    }
}
