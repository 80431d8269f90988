/*
 * Collects medical-history answers during registration and sends them to the server in one
 * request. The click listeners set up in initView open list dialogs or date pickers. Each choice
 * is written both to its text view and to the shared form object. The yes/no and llTypeOfDiabetes
 * choices show or hide the matching date rows. submit then reads the form, plus the visibility of
 * those rows, to decide which dates are required and which are sent blank. When the server reports
 * success, it navigates to MainActivity.
 */
package com.lorrorix.ehealth.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.service.UserService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_register3.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.GregorianCalendar

class Register3Activity : BaseActivity() {

    companion object {
        /**
         * Starts the screen with an intent that carries no extras, so all state begins from the
         * defaults in Form.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, Register3Activity::class.java))
        }
    }

    /**
     * The defaults act as "not chosen yet" markers that submit checks: ybType 0, tnbType -1, and
     * an empty string for each date.
     */
    class Form {
        var ybType=0
        var tnbDate=""
        var tnbType=-1
        var tfDate=""
        var gxzDate=""
        var gxyDate=""
    }
    /**
     * A single instance shared by every dialog callback and by submit, so the last choice made in
     * any dialog wins.
     */
    val form=Form()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register3)
        initView()
        initToolbar("病史")
    }

    private fun initView() {
        llHealthCareType.setOnClickListener {
            val ss= arrayOf("新农村合作医疗保险","城镇居民医疗保险","职工医疗保险")
            AlertDialog.Builder(this)
                    .setItems(ss) { dialog, which ->
                        tvHealthCareType.text=ss[which]
                        // Adds one to the list position so the three entries become 1..3, which
                        // keeps 0 free to mean "nothing selected".
                        form.ybType=which+1
                    }.create().show()
        }
        llTypeOfDiabetes.setOnClickListener {
            val ss= arrayOf("无","1 型糖尿病 ","2型糖尿病","妊娠糖尿病")
            AlertDialog.Builder(this)
                    .setItems(ss) { dialog, which ->
                        tvTypeOfDiabetes.text=ss[which]
                        // Stores the raw position, so 0 is a real answer (the first entry), unlike
                        // the -1 default.
                        form.tnbType=which
                        // Hiding the date row does not clear tnbDate; submit blanks it whenever
                        // tnbType is 0.
                        if (which==0){
                            llTimeDiagnosisDiabetes.visibility=View.GONE
                        }else
                        {
                            llTimeDiagnosisDiabetes.visibility=View.VISIBLE
                        }
                    }.create().show()
        }
        llTimeDiagnosisDiabetes.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarDefault = GregorianCalendar()
            // Only YEAR is changed, so the minimum and maximum keep today's month, day and time of
            // day.
            calendarMax.set(GregorianCalendar.YEAR, 2050)
            calendarMin.set(GregorianCalendar.YEAR, 1900)
            calendarDefault.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, calendarMin, calendarMax, calendarDefault, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    // The picker's month is zero-based, hence the +1; month 0 and day 5 become
                    // "-01-05", with the year padded to four digits and the others to two.
                    val date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    form.tnbDate=date
                    tvTimeDiagnosisDiabetes.text=form.tnbDate
                }

            }).show()
        }
        // Same picker setup as the row above, but the picked date is stored in tfDate.
        llConfirmTheTimeOfGout.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarDefault = GregorianCalendar()
            calendarMax.set(GregorianCalendar.YEAR, 2050)
            calendarMin.set(GregorianCalendar.YEAR, 1900)
            calendarDefault.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, calendarMin, calendarMax, calendarDefault, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    val date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    form.tfDate=date
                    tvConfirmTheTimeOfGout.text=form.tfDate
                }

            }).show()
        }
        // Same picker setup, but the picked date is stored in gxzDate.
        llConfirmedHyperlipidemiaTime.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarDefault = GregorianCalendar()
            calendarMax.set(GregorianCalendar.YEAR, 2050)
            calendarMin.set(GregorianCalendar.YEAR, 1900)
            calendarDefault.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, calendarMin, calendarMax, calendarDefault, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    val date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    form.gxzDate=date
                    tvConfirmedHyperlipidemiaTime.text=form.gxzDate
                }

            }).show()
        }
        // The yes/no answer is not stored in form; it reaches submit only through
        // llConfirmTheTimeOfGout's visibility.
        llHasGout.setOnClickListener {
            val ss= arrayOf("否","是")
            AlertDialog.Builder(this)
                    .setItems(ss) { dialog, which ->
                        tvHasGout.text=ss[which]
                        if (which==0){
                            llConfirmTheTimeOfGout.visibility=View.GONE
                        }
                        else{
                            llConfirmTheTimeOfGout.visibility=View.VISIBLE
                        }
                    }.create().show()
        }
        // Like llHasGout, this only toggles llConfirmedHyperlipidemiaTime, which submit later
        // reads.
        llHasConfirmedHyperlipidemia.setOnClickListener {
            val ss= arrayOf("否","是")
            AlertDialog.Builder(this)
                    .setItems(ss) { dialog, which ->
                        tvHasllConfirmedHyperlipidemia.text=ss[which]
                        if (which==0){
                            llConfirmedHyperlipidemiaTime.visibility=View.GONE
                        }
                        else{
                            llConfirmedHyperlipidemiaTime.visibility=View.VISIBLE
                        }
                    }.create().show()
        }

        // Like llHasGout, this only toggles llHypertension, which submit later reads.
        llHasHypertension.setOnClickListener {
            val ss= arrayOf("否","是")
            AlertDialog.Builder(this)
                    .setItems(ss) { dialog, which ->
                        tvHasHypertension.text=ss[which]
                        if (which==0){
                            llHypertension.visibility=View.GONE
                        }
                        else{
                            llHypertension.visibility=View.VISIBLE
                        }
                    }.create().show()
        }

        // Same picker setup, but the picked date is stored in gxyDate.
        llHypertension.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarDefault = GregorianCalendar()
            calendarMax.set(GregorianCalendar.YEAR, 2050)
            calendarMin.set(GregorianCalendar.YEAR, 1900)
            calendarDefault.setTimeInMillis(System.currentTimeMillis())
            DatePickerDialogHandler.newInstance(this, calendarMin, calendarMax, calendarDefault, object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    val date = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    form.gxyDate=date
                    tvHypertension.text=form.gxyDate
                }

            }).show()
        }
        btnSubmit.setOnClickListener {
            submit()
        }
        // Hidden only in the smszhealth channel
        if ("ehealth" == "smszhealth"){
            llHealthCareType.visibility=View.GONE
            llHasHypertension.visibility=View.GONE
            llHypertension.visibility=View.GONE
        }
    }

    private fun submit() {
        // An insurance type is required only while its row is shown; a hidden row lets ybType 0
        // through.
        if (form.ybType==0&&llHealthCareType.visibility!=View.GONE){
            ToastUtils.showShort("请选择医保类型")
            return
        }
        // -1 means the llTypeOfDiabetes dialog was never answered.
        if (form.tnbType==-1){
            ToastUtils.showShort("请选择糖尿病类型")
            return
        }
        // Type 0 forces the date to blank, even if one was picked before the type changed back;
        // any other type needs a date.
        if (form.tnbType==0) form.tnbDate=""
        else if (form.tnbDate.isEmpty()){
            ToastUtils.showShort("请输入糖尿病确诊时间")
            return
        }
        // A hidden row stands for the answer "no", so any date picked before switching to "no" is
        // cleared rather than sent.
        if (llConfirmTheTimeOfGout.visibility==View.GONE) form.tfDate=""
        else
        if (form.tfDate.isEmpty()){
            ToastUtils.showShort("请输入痛风病确诊时间")
            return
        }
        // Same rule as for tfDate: a hidden row blanks gxzDate, and a shown row requires it.
        if (llConfirmedHyperlipidemiaTime.visibility==View.GONE) form.gxzDate=""
        else
        if (form.gxzDate.isEmpty()){
            ToastUtils.showShort("请输入高血脂确诊时间")
            return
        }
        // Same rule as for tfDate: a hidden row blanks gxyDate, and a shown row requires it.
        if (llHypertension.visibility==View.GONE) form.gxyDate=""
        else
        if (form.gxyDate.isEmpty()){
            ToastUtils.showShort("请输入高血压确诊时间")
            return
        }
        // Every path through both callbacks dismisses this dialog before doing anything else.
        val progressDialog=DialogUtils.showProgressDialog(this,"请稍候")
        // The call runs asynchronously; Retrofit on Android delivers these callbacks on the main
        // thread, so the views and toasts can be touched directly.
        RetrofitHelper.service(UserService::class.java).updateDiseaseInfo(form.ybType,form.tnbDate,form.tnbType,form.tfDate,form.gxzDate,form.gxyDate)
                .enqueue(object : Callback<ApiGeneral> {
                    override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                        progressDialog.dismiss()
                        // Network or conversion failures end here with a generic failure tip, and
                        // the form stays filled in for another try.
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                        progressDialog.dismiss()
                        try {
                            // The !! turns a null response or a null body, such as that of an
                            // unsuccessful HTTP status, into an exception that the catch below
                            // handles.
                            val data=response!!.body()!!
                            ToastUtils.showShort(data.msg)

                            // Only a true type moves on; otherwise the user stays here with the
                            // server's message shown and can resubmit.
                            if (data.type) {
                                MainActivity.start(this@Register3Activity)
                            }
                        }
                        catch (e:Exception){
                            // Logs the exception with an empty tag before showing the generic
                            // error toast.
                            XLog.w("",e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }

                })
    }
}
