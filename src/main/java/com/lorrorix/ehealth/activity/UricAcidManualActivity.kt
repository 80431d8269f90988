/*
 * Form screen for one measurement record that either adds a new entry or shows an existing one
 * passed in by start. onCreate reads the optional record from the "data" extra, and initView picks
 * the mode. With a record, it fills the fields, locks the value and time, and wires a delete call.
 * Without one, it hides the delete button and the personal-detail rows. The date and time pickers
 * build the time string in form, and save checks it before posting. A successful delete or save
 * broadcasts an intent whose action is the simple class name of the history fragment.
 */
package com.lorrorix.ehealth.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.UricAcidHistoricalDataFragment
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiNiaoSuanDataByDay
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

class UricAcidManualActivity : BaseActivity() {
    companion object {
        /**
         * Calling it without a record leaves the "data" extra null, so the screen opens in
         * new-entry mode.
         */
        fun start(context: Context, dataArrayBean: ApiNiaoSuanDataByDay.DataArrayBean? = null) {
            context.startActivity(
                Intent(context, UricAcidManualActivity::class.java).apply {
                    putExtra("data", dataArrayBean)
                })
        }
    }

    /**
     * recordDate holds "yyyy-MM-dd" from the date picker. recordTime holds "yyyy-MM-dd HH:mm:00"
     * once a time is also picked, and save requires recordTime to be non-empty.
     */
    class Form {
        var recordTime: String = ""
        var recordDate: String = ""
    }

    var form = Form()
    var recordDate: String? = null
    /**
     * Null means a new entry; otherwise its dataId is used by both delete and save.
     */
    var data: ApiNiaoSuanDataByDay.DataArrayBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uric_acid_manual)
        // The nullable cast turns a missing extra into null instead of throwing.
        data =
            intent.getSerializableExtra("data") as ApiNiaoSuanDataByDay.DataArrayBean?
        initToolbar(
            "手动录入"
        )
        initView()
    }

    private fun initView() {
        if (data != null) {
            findViewById<EditText>(R.id.etBGVariable).setText(
                java.lang.String.valueOf(
                    data!!.dataValue
                )
            )
            // Prefilling recordTime lets save pass its time check, since the time row is disabled
            // below and the picker can't change it.
            form.recordTime = data!!.recordTime ?: ""
            findViewById<TextView>(R.id.tvMeasuringTime).text = form.recordTime
            findViewById<View>(R.id.btnDel).visibility = View.VISIBLE
            findViewById<EditText>(R.id.etName).setText(data!!.relName)
            findViewById<TextView>(R.id.tvBirthDate).text = data!!.birth
            findViewById<EditText>(R.id.etRelativesOfThePhone).setText(data!!.mobile)
            // Only sex 1 or 2 checks a radio button; any other value leaves the layout's default
            // selection.
            if (data!!.sex != null) {
                when (data!!.sex) {
                    1 -> {
                        findViewById<RadioButton>(R.id.rbSex1).isChecked = true
                    }

                    2 -> {
                        findViewById<RadioButton>(R.id.rbSex2).isChecked = true
                    }
                }
            }
            findViewById<EditText>(R.id.etBGVariable).isEnabled = false
            // The click listener set later stays attached, but a disabled view does not deliver
            // touch clicks, so the picker won't open for an existing record.
            findViewById<LinearLayout>(R.id.llMeasuringTime).isEnabled = false
            // Both callbacks dismiss the progress dialog before anything else, so it closes on
            // failure and on success.
            findViewById<View>(R.id.btnDel).setOnClickListener {
                val dialog =
                    DialogUtils.showProgressDialog(
                        this@UricAcidManualActivity,
                        "请稍候"
                    )
                RetrofitHelper.service(ApCheckApiService::class.java).delNiaoSuanData(
                    data!!.dataId
                ).enqueue(object : Callback<ApiGeneral?> {
                    override fun onFailure(call: Call<ApiGeneral?>, t: Throwable) {
                        dialog.dismiss()
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(
                        call: Call<ApiGeneral?>,
                        response: Response<ApiGeneral?>
                    ) {
                        dialog.dismiss()
                        try {
                            // A reply that is empty or not a success keeps the screen open
                            if (!RetrofitHelper.isSuccess(response)) return
                            val body = response.body()
                            // The non-null assertion throws on an empty body, and the catch below
                            // turns that into a toast.
                            ToastUtils.showShort(body!!.msg)

                            // Sent before finish, so the history listing learns of the deletion
                            // even though this screen closes.
                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(UricAcidHistoricalDataFragment::class.java.simpleName))
                            finish();
                        } catch (e: Exception) {
                            // Any exception is logged and shown as a toast, and the screen stays
                            // open.
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
            }
        } else {
            // In new-entry mode these rows are only hidden; save still reads their views and sends
            // whatever they hold.
            findViewById<View>(R.id.btnDel).visibility = View.GONE
            findViewById<View>(R.id.llName).visibility = View.GONE
            findViewById<View>(R.id.llGender).visibility = View.GONE
            findViewById<View>(R.id.llBirthDate).visibility = View.GONE
            findViewById<View>(R.id.llRelativesOfThePhone).visibility = View.GONE
        }
        findViewById<View>(R.id.llMeasuringTime).setOnClickListener {
            // The picker allows years 1900 to 2050, with the other calendar fields taken from now,
            // and the initial selection is the current moment.
            val minDate: Calendar = GregorianCalendar()
            val maxDate: Calendar = GregorianCalendar()
            val curDate: Calendar = GregorianCalendar()
            maxDate[Calendar.YEAR] = 2050
            minDate[Calendar.YEAR] = 1900
            curDate.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, minDate, maxDate, curDate
            ) { view, year, month, dayOfMonth ->
                form.recordDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                val calendar: Calendar = GregorianCalendar()
                // The time picker opens only after a date is chosen, preset to the current hour
                // and minute. Cancelling it updates recordDate but leaves the previous recordTime,
                // and the label, unchanged.
                TimePickerDialogHandler(this,
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    TimePickerDialogHandler.OnClickListener { view1, hourOfDay, minute ->
                        form.recordTime = String.format(
                            "%s %02d:%02d:00",
                            form.recordDate,
                            hourOfDay,
                            minute
                        )
                        findViewById<TextView>(R.id.tvMeasuringTime).text =
                            form.recordTime
                    }).show()
            }.show()
        }
        // The birth date is written only to the label, and save reads that label's text rather
        // than a form field.
        findViewById<View>(R.id.llBirthDate).setOnClickListener {
            val minDate: Calendar = GregorianCalendar()
            val maxDate: Calendar = GregorianCalendar()
            val curDate: Calendar = GregorianCalendar()
            maxDate[Calendar.YEAR] = 2050
            minDate[Calendar.YEAR] = 1900
            curDate.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, minDate, maxDate, curDate
            ) { view, year, month, dayOfMonth ->
                findViewById<TextView>(R.id.tvBirthDate).text =
                    String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
            }.show()
        }
        findViewById<View>(R.id.btnSave).setOnClickListener {
            // The value is checked before the time, so an empty value is reported first.
            if (findViewById<EditText>(R.id.etBGVariable).getText().toString()
                    .isEmpty()
            ) {
                ToastUtils.showShort("请输入你的血糖值")
                return@setOnClickListener
            }
            if (form.recordTime.isEmpty()) {
                ToastUtils.showShort("请选择你的测量时间")
                return@setOnClickListener
            }
            val dialog: ProgressDialog =
                DialogUtils.showProgressDialog(this@UricAcidManualActivity, "请稍候")
            // The same constant is sent as the third argument for every save from this screen.
            val measureFrom = 2
            val dataValue: String = findViewById<EditText>(R.id.etBGVariable).getText()
                .toString()
            RetrofitHelper.service(ApCheckApiService::class.java).addNiaoSuanData(
                dataValue,
                form.recordTime,
                measureFrom,
                findViewById<EditText>(R.id.etName).getText().toString(),
                if (findViewById<RadioButton>(R.id.rbSex1).isChecked) 1 else 2,
                findViewById<TextView>(R.id.tvBirthDate).text.toString(),
                findViewById<EditText>(R.id.etRelativesOfThePhone).getText()
                    .toString(),
                if (data == null
                ) 0
                else data!!.dataId
            ).enqueue(object : Callback<GsonAddDataResult?> {
                override fun onFailure(call: Call<GsonAddDataResult?>, t: Throwable) {
                    dialog.dismiss()
                    TipsUtil.showFailure()
                }

                override fun onResponse(
                    call: Call<GsonAddDataResult?>,
                    response: Response<GsonAddDataResult?>
                ) {
                    dialog.dismiss()
                    try {
                        // A reply that is not a success closes the dialog and does nothing else:
                        // no toast, and the screen stays open.
                        if (RetrofitHelper.isSuccess(response)) {
                            val body = response.body()
                            ToastUtils.showShort(body!!.msg)
                            // The body is read a second time; a null url and an empty url both
                            // lead to the else branch.
                            val urlResponse = response.body()!!.url
                            // A non-empty url opens a web dialog and keeps this screen open; the
                            // history is asked to reload either way.
                            if (!urlResponse.isNullOrEmpty()) {
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(UricAcidHistoricalDataFragment::class.java.simpleName))
                                DialogUtils.showWeb(this@UricAcidManualActivity, urlResponse, true)
                            } else {
                                // Ask the history list to reload its data
                                LocalBroadcastManager.getInstance(applicationContext)
                                    .sendBroadcast(
                                        Intent(
                                            UricAcidHistoricalDataFragment::class.java.getSimpleName()
                                        )
                                    )
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        // An empty body or any other exception is logged and shown as a toast, and
                        // the screen stays open.
                        XLog.w("", e)
                        ToastUtils.showShort("发生错误,请稍后再试")
                    }
                }
            })
        }
    }
}
