/*
 * Lets a user enter a body-fat record by hand, or view and delete an existing one. start() passes
 * an optional Serializable record, onCreate reads it back into data, and initView branches on it.
 * With a record, the screen fills in and locks the measured values and wires a delete button.
 * Without one, it hides the member fields. The measuring time is built by a date dialog followed
 * by a time dialog, stored in form.recordTime and read by the save handler. Delete and save both
 * run Retrofit calls behind a progress dialog, and on success they send a local broadcast whose
 * action is the simple name of BodyFatHistoricalDataFragment.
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
import android.widget.TextView
import android.widget.TimePicker

import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BodyFatHistoricalDataFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiTiZhiDataByDay
import com.lorrorix.ehealth.retrofit.entity.ApiXueZhiDataByDay
import com.lorrorix.ehealth.retrofit.entity.GsonAddDataResult
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TimePickerDialogHandler
import com.lorrorix.ehealth.utils.TipsUtil

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Calendar
import java.util.GregorianCalendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BodyFatManualActivity : BaseActivity() {

    /**
     * The record being shown, set in onCreate from the "data" extra; null means the screen is in
     * new-entry mode.
     */
    var data: ApiTiZhiDataByDay.DataArrayBean? = null

    companion object {
        /**
         * Leaving dataArrayBean at its null default opens the screen for a new entry, because
         * initView takes its else branch.
         */
        fun start(context: Context, dataArrayBean: ApiTiZhiDataByDay.DataArrayBean? = null) {
            val intent = Intent(context, BodyFatManualActivity::class.java)
            intent.putExtra("data", dataArrayBean)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_body_fat_manual)
        // Casting to a nullable type makes a missing extra yield null rather than throw.
        data = intent.getSerializableExtra("data") as ApiTiZhiDataByDay.DataArrayBean?
        initToolbar("手动录入")
        initView()
    }

    /**
     * Only recordTime of this bean is used: it is filled from an existing record or from the time
     * picker, and checked before saving.
     */
    var form = ApiXueZhiDataByDay.DataArrayBean()
    /**
     * Holds the date part between the date picker callback and the later time picker callback,
     * formatted as yyyy-MM-dd.
     */
    var recordDate: String? = null

    private fun initView() {
        if (this.data != null) {
            this.data!!.let { data ->
                findViewById<EditText>(R.id.et1).setText(data.tizhongValue.toString())
                findViewById<EditText>(R.id.et2).setText(data.tizhivalue.toString())

                // A null recordTime becomes an empty string, which the save check treats the same
                // as no time chosen.
                this.form.recordTime = data.recordTime ?: ""
                findViewById<TextView>(R.id.tvMeasuringTime).setText(this.form.recordTime.toString())

                findViewById<Button>(R.id.btnDel).visibility = View.VISIBLE

                // 添加附属成员字段的值
                findViewById<EditText>(R.id.etName).setText(data.relName) // 成员姓名
                findViewById<TextView>(R.id.tvBirthDate).setText(data.birth) // 出生日期
                findViewById<EditText>(R.id.etRelativesOfThePhone).setText(data.mobile) // 手机号

                // 设定性别
                when (data.sex) {
                    // Sex 1 checks rbSex1 and 2 checks rbSex2; any other value leaves both buttons
                    // as the layout set them.
                    1 -> {
                        findViewById<RadioButton>(R.id.rbSex1).isChecked = true
                    }

                    2 -> {
                        findViewById<RadioButton>(R.id.rbSex2).isChecked = true
                    }
                }

                // 禁用字段
                findViewById<LinearLayout>(R.id.llMeasuringTime).isEnabled = false
                // For an existing record the weight and body-fat values cannot be edited, though
                // save still sends them along with the record's dataId.
                findViewById<EditText>(R.id.et1).isEnabled = false
                findViewById<EditText>(R.id.et2).isEnabled = false
            }

            // The delete handler is attached only when a record was passed in.
            findViewById<Button>(R.id.btnDel).setOnClickListener {
                val dialog = DialogUtils.showProgressDialog(this, "请稍候")
                val service: ApCheckApiService =
                    RetrofitHelper.service(ApCheckApiService::class.java)
                service.delTiZhiData(this.data!!.dataId).enqueue(object : Callback<ApiGeneral> {
                    override fun onResponse(
                        call: Call<ApiGeneral>,
                        response: Response<ApiGeneral>
                    ) {
                        // Dismissing first closes the progress dialog on every response, including
                        // ones that then throw.
                        dialog.dismiss()
                        try {
                            // A reply that is empty or not a success keeps the screen open
                            if (!RetrofitHelper.isSuccess(response)) return
                            val general = response.body()
                            // A success with a null body throws here and ends in the catch block
                            // below.
                            ToastUtils.showShort(general!!.msg)
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BodyFatHistoricalDataFragment::class.java.simpleName))
                            finish()
                        } catch (e: Exception) {
                            // Any exception is logged and replaced by a generic toast, and the
                            // screen stays open.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }

                    // Reached on a network or conversion failure; the screen stays open.
                    override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }
                })
            }
        } else {
            // In new-entry mode the member fields are hidden, but save still reads them, so their
            // current contents are sent.
            findViewById<Button>(R.id.btnDel).visibility = View.GONE
            // 隐藏附属字段
            findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llGender).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBirthDate).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRelativesOfThePhone).visibility = View.GONE
        }


        findViewById<TextView>(R.id.tvShow).setOnClickListener {
            BodyFatReferenceActivity.start(this)
        }


        // 出生日期设定点击事件
        findViewById<LinearLayout>(R.id.llBirthDate).setOnClickListener {
            // The picker spans years 1900 to 2050, keeping today's month and day, and opens on the
            // current date.
            val maxCalendar = GregorianCalendar()
            val minCalendar = GregorianCalendar()
            val nowCalendar = GregorianCalendar()
            maxCalendar.set(Calendar.YEAR, 2050)
            minCalendar.set(Calendar.YEAR, 1900)
            nowCalendar.timeInMillis = System.currentTimeMillis()
            val dialog = DatePickerDialogHandler.newInstance(this,
                minCalendar,
                maxCalendar,
                nowCalendar,
                object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(
                        dialog: DatePickerDialog,
                        year: Int,
                        monthOfYear: Int,
                        dayOfMonth: Int
                    ) {
                        // monthOfYear is zero-based, so adding one turns month 0 into "01" in the
                        // yyyy-MM-dd text.
                        findViewById<TextView>(R.id.tvBirthDate).setText(
                            String.format(
                                "%04d-%02d-%02d",
                                year,
                                monthOfYear + 1,
                                dayOfMonth
                            )
                        )
                    }
                })
            dialog.show()
        }



        // 手动选择
        findViewById<LinearLayout>(R.id.llMeasuringTime).setOnClickListener {
            val maxCalendar = GregorianCalendar()
            val minCalendar = GregorianCalendar()
            val nowCalendar = GregorianCalendar()
            maxCalendar.set(Calendar.YEAR, 2050)
            minCalendar.set(Calendar.YEAR, 1900)
            nowCalendar.timeInMillis = System.currentTimeMillis()
            val dialog = DatePickerDialogHandler.newInstance(
                this,
                minCalendar,
                maxCalendar,
                nowCalendar,
                object : DatePickerDialogHandler.OnClickListener {
                    override fun onClick(
                        dialog: DatePickerDialog,
                        year: Int,
                        monthOfYear: Int,
                        dayOfMonth: Int
                    ) {
                        // Adding one to the zero-based month gives the calendar month, matching
                        // the birth date format.
                        recordDate = "%04d-%02d-%02d".format(year, monthOfYear + 1, dayOfMonth)
                        // 初始化时间选择
                        val currentTime = GregorianCalendar()
                        // The time dialog opens only after a date is picked, starting at the
                        // current hour and minute.
                        val mTimePickerDialog = TimePickerDialogHandler(
                            this@BodyFatManualActivity,
                            currentTime.get(Calendar.HOUR_OF_DAY),
                            currentTime.get(Calendar.MINUTE),
                            object : TimePickerDialogHandler.OnClickListener {
                                override fun onClick(
                                    timePickerDialog: TimePicker,
                                    hourOfDay: Int,
                                    minute: Int
                                ) {
                                    // Seconds are fixed at 00, so a date and 9:05 give "yyyy-MM-dd
                                    // 09:05:00" using the stored recordDate.
                                    form.recordTime =
                                        "%s %02d:%02d:00".format(recordDate, hourOfDay, minute)
                                    findViewById<TextView>(R.id.tvMeasuringTime).setText(form.recordTime)
                                }
                            })
                        mTimePickerDialog.show()
                    }
                })
            dialog.show()
        }


        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Weight, body fat and measuring time are required; the name, birth date and phone
            // fields are not checked.
            if (findViewById<EditText>(R.id.et1).text.toString().isEmpty() ||
                findViewById<EditText>(R.id.et2).text.toString().isEmpty() || form.recordTime.isNullOrEmpty()
            ) {
                ToastUtils.showShort("请完整地录入信息")
                return@setOnClickListener
            }
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")
            val serviceApi = RetrofitHelper.service(ApCheckApiService::class.java)
            // Sex is sent as 1 only when rbSex1 is checked and as 2 otherwise, even when neither
            // button is checked; dataId is 0 when no record was passed.
            serviceApi.addTiZhiData(
                findViewById<EditText>(R.id.et1).text.toString(),
                findViewById<EditText>(R.id.et2).text.toString(),
                form.recordTime!!,
                2,
                findViewById<EditText>(R.id.etName).text.toString(),
                if (findViewById<RadioButton>(R.id.rbSex1).isChecked) 1 else 2,
                findViewById<TextView>(R.id.tvBirthDate).text.toString(),
                findViewById<EditText>(R.id.etRelativesOfThePhone).text.toString(),
                this.data?.dataId  ?: 0
            ).enqueue(object : Callback<GsonAddDataResult> {
                override fun onResponse(
                    call: Call<GsonAddDataResult>,
                    response: Response<GsonAddDataResult>
                ) {
                    dialog.dismiss()
                    try {
                        // A reply that is not a success only closes the progress dialog, shows no
                        // message and keeps the screen open.
                        if (RetrofitHelper.isSuccess(response)) {
                            ToastUtils.showShort(response.body()!!.msg)
                            val url = response.body()!!.url
                            // The broadcast is sent either way. A non-empty url opens a web dialog
                            // and keeps this screen open; otherwise the screen closes.
                            if (!url.isNullOrEmpty()) {
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BodyFatHistoricalDataFragment::class.java.simpleName))
                                // With a url the screen stays open behind the web dialog.
                                DialogUtils.showWeb(this@BodyFatManualActivity, url, true)
                            } else {
                                LocalBroadcastManager.getInstance(this@BodyFatManualActivity.applicationContext)
                                    .sendBroadcast(Intent(BodyFatHistoricalDataFragment::class.java.simpleName))

                                finish()
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

                // On a network or conversion failure the progress dialog closes, a failure tip is
                // shown and the entered values are kept.
                override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }
            })
        }
    }
}
