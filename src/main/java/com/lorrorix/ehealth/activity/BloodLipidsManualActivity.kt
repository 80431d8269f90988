/*
 * Lets a user enter, or open and delete, a blood-lipid record and sends it to the server through
 * ApCheckApiService. start passes an optional record as the "data" extra, and onCreate reads it
 * before initView. With a record, initView fills and locks the values and time and shows delete.
 * Without one, it hides the person fields. The measuring time is built by a date picker followed
 * by a time picker into form.recordTime, which save requires. A successful delete or save sends a
 * local broadcast whose action is the history fragment's simple class name.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BloodLipidsHistoricalDataFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiXueZhiDataByDay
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

class BloodLipidsManualActivity : BaseActivity() {
    companion object {
        /**
         * The extra is put even when dataArrayBean is null, so calling start(context) opens the
         * activity in new-entry mode.
         */
        fun start(context: Context, dataArrayBean: ApiXueZhiDataByDay.DataArrayBean? = null) {
            val intent = Intent(context, BloodLipidsManualActivity::class.java)
            intent.putExtra("data", dataArrayBean)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the record being viewed. Null means a new entry; non-null switches initView to the
     * prefilled mode and supplies dataId to delete and save.
     */
    var data: ApiXueZhiDataByDay.DataArrayBean? = null
    /**
     * Only recordTime is used here, as the holder of the chosen measuring time that the save check
     * reads.
     */
    var form = ApiXueZhiDataByDay.DataArrayBean()
    /**
     * Holds the "yyyy-MM-dd" date picked in the first dialog until the time dialog combines it
     * with hours and minutes.
     */
    var recordDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_lipids_manual)
        // The cast is to a nullable type, so a missing extra gives null. This must run before
        // initView, which branches on data.
        data = intent.getSerializableExtra("data") as ApiXueZhiDataByDay.DataArrayBean?
        initToolbar("手动录入")
        initView()
    }

    private fun initView() {
        if (data != null) {
            // Null lipid values become empty text. The name, birth and mobile fields below are set
            // without a fallback.
            findViewById<EditText>(R.id.et1).setText(data!!.tcValue ?: "")
            findViewById<EditText>(R.id.et2).setText(data!!.tgValue ?: "")
            findViewById<EditText>(R.id.et3).setText(data!!.hdlCValue ?: "")
            findViewById<EditText>(R.id.et4).setText(data!!.ldlCValue ?: "")
            findViewById<EditText>(R.id.etName).setText(data!!.relName)
            findViewById<TextView>(R.id.tvBirthDate).setText(data!!.birth)
            findViewById<EditText>(R.id.etRelativesOfThePhone).setText(data!!.mobile)
            // A sex other than 1 or 2 leaves both buttons unchecked, and save then sends 2 because
            // rbSex1 is not checked.
            when (data!!.sex) {
                1 -> findViewById<RadioButton>(R.id.rbSex1).isChecked = true
                2 -> findViewById<RadioButton>(R.id.rbSex2).isChecked = true
            }
            findViewById<EditText>(R.id.et1).isEnabled = false
            findViewById<EditText>(R.id.et2).isEnabled = false
            findViewById<EditText>(R.id.et3).isEnabled = false
            findViewById<EditText>(R.id.et4).isEnabled = false
            // A disabled view does not turn taps into clicks, so the time row's listener set
            // further down cannot reopen the pickers for a loaded record.
            findViewById<LinearLayout>(R.id.llMeasuringTime).isEnabled = false
            // Copying the stored time into form.recordTime lets the save check further down pass
            // without the user picking a time again.
            form.recordTime = data!!.recordTime ?: ""
            findViewById<TextView>(R.id.tvMeasuringTime).text = form.recordTime.toString()

            findViewById<Button>(R.id.btnDel).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnDel).setOnClickListener {
                // The progress dialog is dismissed in both callbacks before anything else runs.
                val dialog = DialogUtils.showProgressDialog(this, "请稍候")
                val service = RetrofitHelper.service(ApCheckApiService::class.java)
                service.delXueZhiData(data!!.dataId)
                        .enqueue(object : Callback<ApiGeneral> {
                            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                                dialog.dismiss()
                                TipsUtil.showFailure()
                            }

                            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                                dialog.dismiss()
                                try {
                                    // A null body, such as on an error response, throws here and
                                    // is handled by the catch. Unlike save, this path does not
                                    // call RetrofitHelper.isSuccess.
                                    val result = response.body()!!
                                    ToastUtils.showShort(result.msg)
                                    // Receivers registered for the fragment's simple class name as
                                    // the action refresh on this broadcast.
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodLipidsHistoricalDataFragment::class.java.simpleName))
                                    finish()
                                } catch (e: Exception) {
                                    XLog.w("", e)
                                    ToastUtils.showShort("发生错误,请稍后再试")
                                }
                            }
                        })
            }
        } else {
            // The hidden person fields are still read on save and are sent with whatever text they
            // hold.
            findViewById<Button>(R.id.btnDel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llGender).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBirthDate).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llRelativesOfThePhone).visibility = View.GONE
        }

        //点击测量时间
        findViewById<LinearLayout>(R.id.llMeasuringTime).setOnClickListener {
            // The picker range runs from year 1900 to year 2050, keeping today's month and day,
            // and opens on the current date.
            val maxDate = GregorianCalendar()
            val minDate = GregorianCalendar()
            val calendar = GregorianCalendar()
            maxDate.set(Calendar.YEAR, 2050)
            minDate.set(Calendar.YEAR, 1900)
            calendar.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this, minDate, maxDate, calendar, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    // DatePickerDialog months are zero-based, so month 0 and day 5 format as
                    // "-01-05".
                    recordDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    // This fresh calendar supplies the current hour and minute as the time
                    // picker's starting value.
                    val calendar = GregorianCalendar()
                    //选择时分
                    TimePickerDialogHandler(this@BloodLipidsManualActivity, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), object : TimePickerDialogHandler.OnClickListener {
                        override fun onClick(timePickerDialog: TimePicker, hourOfDay: Int, minute: Int) {
                            //更新测量时间并显示
                            form.recordTime = String.format("%s %02d:%02d:00", recordDate, hourOfDay, minute)
                            findViewById<TextView>(R.id.tvMeasuringTime).text = form.recordTime
                        }
                    }).show()
                }
            }
            ).show()
        }
        //点击男
        findViewById<RadioButton>(R.id.rbSex1).setOnClickListener {
            // Each click sets both buttons, so exactly one of the two stays checked.
            findViewById<RadioButton>(R.id.rbSex1).isChecked = true
            findViewById<RadioButton>(R.id.rbSex2).isChecked = false
        }
        //点击女
        findViewById<RadioButton>(R.id.rbSex2).setOnClickListener {
            findViewById<RadioButton>(R.id.rbSex1).isChecked = false
            findViewById<RadioButton>(R.id.rbSex2).isChecked = true
        }
        //点击出生日期
        findViewById<LinearLayout>(R.id.llBirthDate).setOnClickListener {
            val maxDate = GregorianCalendar()
            val minDate = GregorianCalendar()
            val calendar = GregorianCalendar()
            maxDate.set(Calendar.YEAR, 2050)
            minDate.set(Calendar.YEAR, 1900)
            calendar.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this, minDate, maxDate, calendar, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    // The birth date lives only in this TextView, and save reads it back from the
                    // text.
                    findViewById<TextView>(R.id.tvBirthDate).text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                }
            }
            ).show()
        }
        //保存
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Only et1 is required. The other three values may be sent as empty strings.
            if (findViewById<EditText>(R.id.et1).text.toString().isEmpty()) {
                ToastUtils.showShort("请输入总胆固醇")
                return@setOnClickListener
            }
            // Satisfied either by the pickers or by the time copied from a loaded record.
            if (this.form.recordTime.isNullOrEmpty()) {
                ToastUtils.showShort("请输入时间")
                return@setOnClickListener
            }
            val dialog = DialogUtils.showProgressDialog(this, "请稍候")
            val service = RetrofitHelper.service(ApCheckApiService::class.java)
            // The arguments are the four values, 0, the time, 2, name, sex (1 if rbSex1 is
            // checked, else 2), birth text, phone, and finally 0 for a new entry or the loaded
            // record's dataId.
            service.addXueZhiData(
                    findViewById<EditText>(R.id.et1).text.toString(),
                    findViewById<EditText>(R.id.et2).text.toString(),
                    findViewById<EditText>(R.id.et3).text.toString(),
                    findViewById<EditText>(R.id.et4).text.toString(), 0,
                    this.form.recordTime!!, 2,
                    findViewById<EditText>(R.id.etName).text.toString(), if (findViewById<RadioButton>(R.id.rbSex1).isChecked) 1 else 2,
                    findViewById<TextView>(R.id.tvBirthDate).text.toString(),
                    findViewById<EditText>(R.id.etRelativesOfThePhone).text.toString(), if (data == null) 0 else data!!.dataId).enqueue(object : Callback<GsonAddDataResult> {
                override fun onFailure(call: Call<GsonAddDataResult>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(call: Call<GsonAddDataResult>, response: Response<GsonAddDataResult>) {
                    dialog.dismiss()
                    try {
                        // When isSuccess is false, nothing is shown and the activity stays open
                        // with the progress dialog already dismissed.
                        if (RetrofitHelper.isSuccess(response)) {
                            val result = response.body()!!
                            ToastUtils.showShort(result.msg)
                            // This reads the same body a second time. The server's url decides
                            // whether a web page is shown or the activity closes.
                            val url = response.body()!!.url
                            // The history list is told to refresh. If the server returns a url,
                            // the page is shown and the activity stays open; otherwise it closes.
                            if (!url.isNullOrEmpty()) {
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(BloodLipidsHistoricalDataFragment::class.java.simpleName))
                                DialogUtils.showWeb(this@BloodLipidsManualActivity, url, true)
                            } else {
                                LocalBroadcastManager.getInstance(this@BloodLipidsManualActivity.applicationContext).sendBroadcast(Intent(BloodLipidsHistoricalDataFragment::class.java.simpleName));
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception in handling the response, such as a null body, is logged
                        // and replaced by a generic toast.
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }

            })
        }
    }
}
