/*
 * Shows the profile returned by the getMyInfo service and lets the user edit it and send it back.
 * onCreate calls initView, which installs every row's dialog and picker listener, and then get,
 * which loads the profile, stores birth and height in Realm and hands off to initData to fill the
 * views. Each dialog writes straight into apiMyInfo.infoJson, the one object all methods share,
 * and save validates that object and posts it with updateMyInfo. The visibility of the three
 * condition date rows is also shared state: the yes/no dialogs only toggle it, and save reads it
 * to decide whether each date is sent or cleared. A picked avatar is uploaded on its own request,
 * apart from save.
 */
package com.lorrorix.ehealth.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.MineFragment
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.entity.ApiMyInfo
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.MediaLoader
import com.lorrorix.ehealth.utils.TipsUtil
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One screen holds both viewing and editing, so the views and apiMyInfo must be kept in step by
 * every handler that changes either one.
 */
class PersonalDataActivity : BaseActivity() {


    companion object {
        /**
         * Only opens the screen and passes no extras, because the profile is always fetched fresh
         * in get.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, PersonalDataActivity::class.java))
        }
    }

    /**
     * Holds the profile being edited. get replaces the whole object with the server's reply, and
     * all later edits change its infoJson in place, so save sends whatever the dialogs last wrote.
     */
    var apiMyInfo = ApiMyInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_data)
        initToolbar("个人资料")
        // A blank bean is put in place before initView, so that any listener using infoJson!! has
        // a target even before get's reply arrives.
        apiMyInfo.infoJson = ApiMyInfo.InfoJsonBean()
        initView()
        get()
    }


    /**
     * Shows a blocking progress dialog while the profile loads. A network failure closes the
     * screen, because there is nothing to edit without the loaded data.
     */
    private fun get() {
        val dialog = DialogUtils.showProgressDialog(this, "正在加载,请稍候")
        RetrofitHelper.service(ApiMineService::class.java).getMyInfo().enqueue(object : Callback<ApiMyInfo> {
            override fun onFailure(call: Call<ApiMyInfo>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
                finish()
                XLog.w("", t)
            }

            override fun onResponse(call: Call<ApiMyInfo>, response: Response<ApiMyInfo>) {
                dialog.dismiss()
                try {
                    // A null body makes !! throw, and the catch below turns that into a toast and
                    // closes the screen.
                    apiMyInfo = response.body()!!
                    if (apiMyInfo.type) {
                        // Birth and height are copied into the first RConifg row, and a row is
                        // created if none exists yet. If the reply has no birth, the !! throws
                        // inside executeTransaction, the outer catch closes the screen, and
                        // finally still closes the Realm instance.
                        val realm = Realm.getDefaultInstance()
                        try {
                            realm.executeTransaction {
                                var rConifg = it.where(RConifg::class.java).findFirst()
                                if (rConifg == null) {
                                    rConifg = it.createObject(RConifg::class.java)
                                }
                                rConifg!!.birth = apiMyInfo.infoJson!!.birth!!
                                rConifg.height = apiMyInfo.infoJson!!.height
                            }
                        } finally {
                            realm.close()
                        }

                        // Runs only after the Realm write, so an exception thrown while filling
                        // the views is also caught below and closes the screen.
                        initData()
                    } else {
                        // A reply with type false shows the server's msg and leaves the screen.
                        ToastUtils.showShort("${apiMyInfo.msg}")
                        finish()
                    }

                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    finish()
                }
            }
        })
    }

    /**
     * Copies infoJson into the views. The !! on infoJson throws if the reply carried no infoJson,
     * and the caller's catch then closes the screen.
     */
    fun initData() {
        val infoJson = apiMyInfo.infoJson

        RetrofitHelper.circleBitmap("${infoJson!!.smallPic}", findViewById<ImageView>(R.id.ivHeadPortrait))

        // Sex code 1 checks male and 2 checks female. Any other code leaves both buttons
        // unchecked. Checking a button fires the listener from initView, which writes the same
        // code back.
        when (infoJson.sex) {
            1 -> {
                findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbMale)
            }
            2 -> {
                findViewById<RadioGroup>(R.id.rgGender).check(R.id.rbFemale)
            }
            else -> {
            }
        }
        findViewById<TextView>(R.id.tvName).text = infoJson.relName
        findViewById<TextView>(R.id.tvBirthDate).text = infoJson.birth
        findViewById<TextView>(R.id.tvHeight).text = "${infoJson.height}"
        findViewById<TextView>(R.id.tvWeight).text = "${infoJson.weight}"
        findViewById<TextView>(R.id.tvAddress).text = infoJson.address
        findViewById<TextView>(R.id.tvRelativesOfThePhone).text = infoJson.familyMobile
        // The stored codes are used directly as indexes into the label arrays. For example,
        // tnbType 2 shows the third label. A code outside 0 to 3 throws, and get's catch handles
        // it.
        findViewById<TextView>(R.id.tvHealthCareType).text = yibaoleixing[infoJson.ybType]
        findViewById<TextView>(R.id.tvTypeOfDiabetes).text = tnbleixing[infoJson.tnbType]

        val cCode = infoJson.cCode
        // When a service code already exists, it is shown and its row is disabled, so touching the
        // row no longer opens the entry dialog.
        if (cCode != null && cCode.isNotEmpty()) {
            findViewById<TextView>(R.id.tvService).text = cCode
            findViewById<LinearLayout>(R.id.llService).isEnabled = false
        }


        val tnbDate = infoJson.tnbDate
        // Type 0 means no diabetes, so the diagnosis date row is hidden. save relies on the same
        // test to blank tnbDate.
        if (infoJson.tnbType == 0) {
            findViewById<TextView>(R.id.tvTimeDiagnosisDiabetes).text = "请选择"
            findViewById<LinearLayout>(R.id.llTimeDiagnosisDiabetes).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvTimeDiagnosisDiabetes).text = tnbDate
            findViewById<LinearLayout>(R.id.llTimeDiagnosisDiabetes).visibility = View.VISIBLE
        }


        val tfDate = infoJson.tfDate
        // Whether a date exists is the only yes/no flag for gout. An empty or null tfDate shows
        // the first answer and hides the date row. The same pattern is repeated below for high
        // blood lipids and high blood pressure.
        if (tfDate.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvHasGout).text = "否"
            findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvHasGout).text = "是"
            findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvConfirmTheTimeOfGout).text = tfDate
        }

        val gxzDate = infoJson.gxzDate
        if (gxzDate.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvHasllConfirmedHyperlipidemia).text = "否"
            findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvHasllConfirmedHyperlipidemia).text = "是"
            findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvConfirmedHyperlipidemiaTime).text = gxzDate
        }


        val gxyDate = infoJson.gxyDate

        if (gxyDate.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvHasHypertension).text = "否"
            findViewById<LinearLayout>(R.id.llHypertension).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvHasHypertension).text = "是"
            findViewById<LinearLayout>(R.id.llHypertension).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvHypertension).text = gxyDate
        }


    }

    /**
     * A label's position is the code stored in ybType and tnbType, so codes 0 to 3 map to these
     * four entries in order. Reordering the arrays changes what every stored code means.
     */
    val yibaoleixing = arrayOf("无", "新农村合作医疗保险", "城镇居民医疗保险", "职工医疗保险")
    val tnbleixing = arrayOf("无", "1型糖尿病", "2型糖尿病", "妊娠糖尿病")
    private fun initView() {
        // Configures the image picker with MediaLoader. This must happen before the avatar row's
        // Album.image call can run.
        Album.initialize(AlbumConfig.newBuilder(this).setAlbumLoader(MediaLoader()).build())
        // Only the two known button ids change sex, and any other id is ignored.
        findViewById<RadioGroup>(R.id.rgGender).setOnCheckedChangeListener { group, i ->
            when (i) {
                R.id.rbMale -> {
                    apiMyInfo.infoJson!!.sex = 1
                }
                R.id.rbFemale -> {
                    apiMyInfo.infoJson!!.sex = 2
                }
            }
        }

        // Opens a single-choice picker with a camera option. For each chosen file, the avatar is
        // shown at once as a local circle-cropped image, and the file is then uploaded as the
        // multipart part named "file".
        findViewById<LinearLayout>(R.id.llHeadPortrait).setOnClickListener {
            Album.image(this) // Image selection.
                    .singleChoice()
                    .camera(true)
                    .columnCount(4)
                    .onResult {
                        // One progress dialog covers the upload, and it is dismissed in both the
                        // failure and the response callbacks.
                        val dialog = DialogUtils.showProgressDialog(this@PersonalDataActivity, "请稍候")
                        for (albumFile in it) {
                            val path = albumFile.path
                            Glide.with(this@PersonalDataActivity).load(path).apply(RequestOptions.circleCropTransform()).into(findViewById<ImageView>(R.id.ivHeadPortrait))

                            RetrofitHelper.client(this@PersonalDataActivity)
                                    .newCall(Request.Builder()
                                            .url("https://app.healthservice.example/action/api/upload.jsp")
                                            .post(MultipartBody.Builder().addFormDataPart("file", albumFile.getMimeType(), RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), File(albumFile.getPath()))).build())
                                            .build())
                                    .enqueue(object : okhttp3.Callback {
                                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                                            dialog.dismiss()
                                            TipsUtil.showFailure()
                                        }

                                        override fun onResponse(call: okhttp3.Call, response:
                                        okhttp3.Response) {
                                            // Sent before the reply is parsed, so the broadcast
                                            // whose action is MineFragment's simple class name
                                            // goes out on any HTTP response, whether or not the
                                            // upload was accepted.
                                            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
                                            Intent(MineFragment
                                            ::class
                                                    .java.simpleName))
                                            dialog.dismiss()
                                            try {
                                                // The reply must be JSON with a boolean "type" and a
                                                // string "msg". Only a rejection shows msg; success
                                                // is silent and keeps the picture's address, so that a
                                                // later save does not send the old avatar back.
                                                val jsonObj = JSONObject(response.body()!!.string())
                                                if (!jsonObj.getBoolean("type")) {
                                                    ToastUtils.showShort(jsonObj.getString("msg"))
                                                } else {
                                                    // When the reply has no smallPic key, optString
                                                    // falls back to the current value, so the stored
                                                    // address stays unchanged.
                                                    apiMyInfo.infoJson!!.smallPic = jsonObj.optString("smallPic", apiMyInfo.infoJson!!.smallPic)
                                                }
                                            } catch (e: Exception) {
                                                XLog.w("", e)
                                                ToastUtils.showShort("发生错误,请稍后再试")
                                            }
                                        }
                                    })
                        }

                    }
                    .onCancel {

                    }
                    .start()
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // All validation and sending happen in save. The button itself only triggers it.
            save()
        }
        findViewById<LinearLayout>(R.id.llName).setOnClickListener {
            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // Any text is accepted here, including empty text, and save rejects an empty
                    // name later.
                    val name = editText.text.toString()
                    findViewById<TextView>(R.id.tvName).text = name
                    apiMyInfo.infoJson!!.relName = name
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你的姓名").show()
        }

        findViewById<LinearLayout>(R.id.llBirthDate).setOnClickListener {
            val onDateSetListener = object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    // DatePickerDialog months start at 0, so the month gets 1 added. For example,
                    // 1990, month 4, day 7 becomes "1990-05-07". Every date field on this screen
                    // uses this same yyyy-MM-dd form.
                    apiMyInfo.infoJson!!.birth = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvBirthDate).text = apiMyInfo.infoJson!!.birth
                }

            }
            // Each calendar starts at the current moment, and only the year is changed. The
            // pickable range therefore runs from today's month and day in 1900 to the same month
            // and day in 2050, and the picker opens on today.
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarInit = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendarInit.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler.newInstance(this@PersonalDataActivity, calendarMin, calendarMax, calendarInit, onDateSetListener).show()
        }
        findViewById<LinearLayout>(R.id.llHeight).setOnClickListener {
            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // Only a whole number is accepted. For example, "170" is stored as 170, while
                    // "170.5" or empty text gives null, shows an error toast and leaves the height
                    // unchanged. An entry of 0 passes here, but save rejects it.
                    val height = editText.text.toString().toIntOrNull()
                    if (height == null) {
                        ToastUtils.showShort("你输入的身高有误,请重新输入")
                    } else {
                        apiMyInfo.infoJson!!.height = height
                        findViewById<TextView>(R.id.tvHeight).text = "${apiMyInfo.infoJson!!.height}"
                    }
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你的身高(cm)").show()
        }

        findViewById<LinearLayout>(R.id.llWeight).setOnClickListener {

            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // Weight is kept as free text with no number check. save only requires it to
                    // be non-empty.
                    apiMyInfo.infoJson!!.weight = editText.text.toString()
                    findViewById<TextView>(R.id.tvWeight).text = "${apiMyInfo.infoJson!!.weight}"
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你的体重(kg)").show()
        }

        findViewById<LinearLayout>(R.id.llAddress).setOnClickListener {
            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    apiMyInfo.infoJson!!.address = editText.text.toString()
                    findViewById<TextView>(R.id.tvAddress).text = apiMyInfo.infoJson!!.address
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你的详细住址").show()
        }

        findViewById<LinearLayout>(R.id.llRelativesOfThePhone).setOnClickListener {
            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    apiMyInfo.infoJson!!.familyMobile = editText.text.toString()
                    findViewById<TextView>(R.id.tvRelativesOfThePhone).text = apiMyInfo.infoJson!!.familyMobile
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你亲属联系手机").show()
        }
        findViewById<LinearLayout>(R.id.llService).setOnClickListener {
            DialogUtils.editTextDialog(this@PersonalDataActivity, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // Only the TextView is updated. save reads the service code from this view's
                    // text, so the view is the only place this value is kept.
                    findViewById<TextView>(R.id.tvService).text = editText.text.toString()
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {

                }
            }, "请输入你的服务码").show()
        }

        findViewById<LinearLayout>(R.id.llHealthCareType).setOnClickListener {
            AlertDialog.Builder(this)
                    .setItems(yibaoleixing) { dialog, which ->
                        findViewById<TextView>(R.id.tvHealthCareType).text = yibaoleixing[which]
                        // The stored value is the list position, the index initData shows it by.
                        apiMyInfo.infoJson!!.ybType = which
                    }.create().show()
        }

        // Storing the picked position also decides whether the diagnosis date row shows. Picking
        // position 0 hides the row, and save then blanks tnbDate.
        findViewById<LinearLayout>(R.id.llTypeOfDiabetes).setOnClickListener {
            AlertDialog.Builder(this)
                    .setItems(tnbleixing) { dialog, which ->
                        findViewById<TextView>(R.id.tvTypeOfDiabetes).text = tnbleixing[which]
                        apiMyInfo.infoJson!!.tnbType = which
                        if (which == 0) {
                            findViewById<LinearLayout>(R.id.llTimeDiagnosisDiabetes).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llTimeDiagnosisDiabetes).visibility = View.VISIBLE
                        }
                    }.create().show()
        }

        // Sets tnbDate through the same date picker and range as the birth date row.
        findViewById<LinearLayout>(R.id.llTimeDiagnosisDiabetes).setOnClickListener {
            val onDateSetListener = object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    apiMyInfo.infoJson!!.tnbDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvTimeDiagnosisDiabetes).text = apiMyInfo.infoJson!!.tnbDate
                }

            }
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarInit = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendarInit.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler.newInstance(this@PersonalDataActivity, calendarMin, calendarMax, calendarInit, onDateSetListener).show()
        }

        // Sets tfDate the same way. The row can only be reached while the gout answer is yes.
        findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).setOnClickListener {
            val onDateSetListener = object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    apiMyInfo.infoJson!!.tfDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvConfirmTheTimeOfGout).text = apiMyInfo.infoJson!!.tfDate
                }

            }
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarInit = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendarInit.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler.newInstance(this@PersonalDataActivity, calendarMin, calendarMax, calendarInit, onDateSetListener).show()
        }
        // Sets gxzDate the same way, for the high blood lipids row.
        findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).setOnClickListener {
            val onDateSetListener = object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    apiMyInfo.infoJson!!.gxzDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvConfirmedHyperlipidemiaTime).text = apiMyInfo.infoJson!!.gxzDate
                }

            }
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarInit = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendarInit.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this@PersonalDataActivity, calendarMin, calendarMax, calendarInit, onDateSetListener).show()
        }

        // The yes/no choice only shows or hides the date row and does not change tfDate. Picking
        // the first answer keeps any old date in infoJson until save clears it, because the row is
        // then hidden.
        findViewById<LinearLayout>(R.id.llHasGout).setOnClickListener {
            val items = arrayOf("否", "是")
            AlertDialog.Builder(this)
                    .setItems(items) { dialog, which ->
                        findViewById<TextView>(R.id.tvHasGout).text = items[which]
                        if (which == 0) {
                            findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).visibility = View.VISIBLE
                        }
                    }.create().show()
        }

        // This works the same way as the gout choice, but for the high blood lipids date row.
        findViewById<LinearLayout>(R.id.llHasConfirmedHyperlipidemia).setOnClickListener {
            val items = arrayOf("否", "是")
            AlertDialog.Builder(this)
                    .setItems(items) { dialog, which ->
                        findViewById<TextView>(R.id.tvHasllConfirmedHyperlipidemia).text = items[which]
                        if (which == 0) {
                            findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).visibility = View.VISIBLE
                        }
                    }.create().show()
        }


        // This works the same way again, for the high blood pressure date row.
        findViewById<LinearLayout>(R.id.llHasHypertension).setOnClickListener {
            val items = arrayOf("否", "是")
            AlertDialog.Builder(this)
                    .setItems(items) { dialog, which ->
                        findViewById<TextView>(R.id.tvHasHypertension).text = items[which]
                        if (which == 0) {
                            findViewById<LinearLayout>(R.id.llHypertension).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.llHypertension).visibility = View.VISIBLE
                        }
                    }.create().show()
        }
        // Sets gxyDate with the same picker and range.
        findViewById<LinearLayout>(R.id.llHypertension).setOnClickListener {
            val onDateSetListener = object : DatePickerDialogHandler.OnClickListener {
                override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                    apiMyInfo.infoJson!!.gxyDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    findViewById<TextView>(R.id.tvHypertension).text = apiMyInfo.infoJson!!.gxyDate
                }

            }
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarInit = GregorianCalendar()
            calendarMax.set(Calendar.YEAR, 2050)
            calendarMin.set(Calendar.YEAR, 1900)
            calendarInit.timeInMillis = System.currentTimeMillis()
            DatePickerDialogHandler.newInstance(this@PersonalDataActivity, calendarMin, calendarMax, calendarInit, onDateSetListener).show()
        }


        // These rows are hidden only in the smszhealth build
        if ("ehealth" == "smszhealth") {
            findViewById<LinearLayout>(R.id.llHealthCareType).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llHasHypertension).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llService).visibility = View.GONE
        }

    }

    /**
     * The checks run in a fixed order, and the first failing one shows a toast and returns, so
     * only one problem is reported per tap. For example, with an empty name and a height of 0,
     * only the name toast appears.
     */
    private fun save() {
        val infoJson = apiMyInfo.infoJson

        if (infoJson!!.relName.isNullOrEmpty()) {
            ToastUtils.showShort("请输入你的姓名")
            return
        }
        if (infoJson.height == 0) {
            ToastUtils.showShort("请输入你的身高")
            return
        }
        if (infoJson.birth.isNullOrEmpty()) {
            ToastUtils.showShort("请输入你的出生年月")
            return
        }
        if (infoJson.weight.isNullOrEmpty()) {
            ToastUtils.showShort("请输入你的体重")
            return
        }
        if (infoJson.address.isNullOrEmpty()) {
            ToastUtils.showShort("请输入你的详细地址")
            return
        }
        if (infoJson.familyMobile.isNullOrEmpty()) {
            ToastUtils.showShort("请输入亲属联系手机")
            return
        }
        // A health care type of 0 is rejected only while its row is visible. A hidden row lets
        // code 0 through.
        if (infoJson.ybType == 0 && findViewById<LinearLayout>(R.id.llHealthCareType).visibility !=
                View.GONE) {
            ToastUtils.showShort("请选择医保类型")
            return
        }
        if (infoJson.tnbType == -1) {
            ToastUtils.showShort("请选择糖尿病类型")
            return
        }
        // For each condition, either its date is blanked or a missing date stops the save. The
        // diabetes date goes by tnbType, and the other three go by whether their date row is
        // visible.
        if (infoJson.tnbType == 0) {
            infoJson.tnbDate = ""
        } else if (infoJson.tnbDate.isNullOrEmpty()) {
            ToastUtils.showShort("请输入糖尿病确诊时间")
            return
        }

        if (findViewById<LinearLayout>(R.id.llConfirmTheTimeOfGout).visibility == View.GONE) {
            infoJson.tfDate = ""
        } else if (infoJson.tfDate.isNullOrEmpty()) {
            ToastUtils.showShort("请输入痛风病确诊时间")
            return
        }

        if (findViewById<LinearLayout>(R.id.llConfirmedHyperlipidemiaTime).visibility == View.GONE) {
            infoJson.gxzDate = ""
        } else if (infoJson.gxzDate.isNullOrEmpty()) {
            ToastUtils.showShort("请输入高血脂确诊时间")
            return
        }

        if (findViewById<LinearLayout>(R.id.llHypertension).visibility == View.GONE) {
            infoJson.gxyDate = ""
        } else if (infoJson.gxyDate.isNullOrEmpty()) {
            ToastUtils.showShort("请输入高血压确诊时间")
            return
        }

        // After the branches above, every date field is either "" or a checked non-empty value, so
        // the date !! operators in this call cannot throw.
        val dialog = DialogUtils.showProgressDialog(this, "正在加载,请稍候")
        val call = RetrofitHelper.service(ApiMineService::class.java).updateMyInfo(infoJson.sex, infoJson.relName!!, infoJson.height, infoJson.birth!!, infoJson.weight!!, infoJson.smallPic!!, infoJson.address!!, infoJson.familyMobile!!, infoJson.ybType, infoJson.tnbDate!!, infoJson.tnbType, infoJson.tfDate!!, infoJson
                .gxzDate!!, infoJson.gxyDate!!, findViewById<TextView>(R.id.tvService).text.toString())
        call.enqueue(object : Callback<ApiGeneral> {
            // The server's msg is always shown, but the screen closes only when type is true. The
            // broadcast is sent either way, so MineFragment's listeners are told about every
            // answered save.
            override fun onResponse(call: Call<ApiGeneral>, response: Response<ApiGeneral>) {
                dialog.dismiss()
                try {
                    val body = response.body()
                    ToastUtils.showShort(body!!.msg)
                    if (body.type) {
                        finish()
                    }
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(MineFragment::class.java.simpleName))
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }

            // A network failure keeps the screen and its unsaved edits, so tapping save again
            // resends the same data.
            override fun onFailure(call: Call<ApiGeneral>, t: Throwable) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }
        })

    }
}
