/*
 * Collects a user's profile details during registration and submits them to the server. Each row's
 * click listener opens an input dialog or a date picker, writes the accepted value into the single
 * shared userInfo, and shows it in the matching TextView. The two avatar images switch the 性别
 * value instead. The next button runs next(), which checks the fields in a fixed order and sends
 * them through UserService.updateInfo while a progress dialog is shown. If the response body's
 * type is true, it moves on to Register3Activity.
 */
package com.lorrorix.ehealth.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiGeneral
import com.lorrorix.ehealth.retrofit.service.UserService
import com.lorrorix.ehealth.utils.DatePickerDialogHandler
import com.lorrorix.ehealth.utils.DialogUtils
import com.lorrorix.ehealth.utils.TipsUtil
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.android.synthetic.main.activity_register2.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * <pre>
 *     desc  : 完善资料
 * </pre>
 */
class Register2Activity : BaseActivity() {
    /**
     * Holds the form state between the dialogs and next(). A field at its default (0 or an empty
     * string) is what next() treats as not yet entered.
     */
    class UserInfo {
        var 身高: Int = 0
        /**
         * Starts at 2, the same value the second avatar's listener writes. If neither avatar is
         * tapped, 2 is sent as sex.
         */
        var 性别: Int = 2
        var 姓名 = ""
        var 出生年月 = ""
        var 体重 = ""
        var 住址 = ""
        var 亲属联系手机 = ""
    }

    /**
     * The one instance that every listener writes to and that next() reads, so values persist
     * across dialogs for the life of the activity.
     */
    val userInfo = UserInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register2)
        initToolbar("完善资料")
        initView()
    }

    private fun initView() {
        // The two avatar listeners mirror each other. Each swaps which image is coloured and which
        // selection mark is visible, and sets 性别 to 1 for this image or 2 for the other.
        ivNanTouXiang.setOnClickListener {
            ivNVtouxiang.setImageResource(R.mipmap.ic_nv_gray_226x226);ivNVxuanzhong.visibility = View.GONE
            ivNanTouXiang.setImageResource(R.mipmap.ic_nan_226x226);ivNanXianzhong.visibility = View.VISIBLE
            userInfo.性别 = 1
        }
        ivNVtouxiang.setOnClickListener {
            ivNVtouxiang.setImageResource(R.mipmap.ic_nv_226x226);ivNVxuanzhong.visibility = View.VISIBLE
            ivNanTouXiang.setImageResource(R.mipmap.ic_nan_gray_226x226);ivNanXianzhong.visibility = View.GONE
            userInfo.性别 = 2
        }

        llName.setOnClickListener {
            DialogUtils.editTextDialog(this, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    val value = editText.text.toString()
                    tvName.text = value
                    userInfo.姓名 = value
                }

                // Cancelling in any of these dialogs leaves the stored value and its TextView
                // unchanged.
                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {
                }
            }, "请输入你的姓名").show()
        }

        llBirthDate.setOnClickListener {
            val calendarMax = GregorianCalendar()
            val calendarMin = GregorianCalendar()
            val calendarDefault = GregorianCalendar()
            // All three calendars start at the current time, and only YEAR is changed here and
            // below. So the month and day of these two keep today's values.
            calendarMax[Calendar.YEAR] = 2050

            calendarMin[Calendar.YEAR] = 1900

            calendarDefault.timeInMillis = System.currentTimeMillis()

            DatePickerDialogHandler.newInstance(this@Register2Activity, calendarMin, calendarMax, calendarDefault,
                    object : DatePickerDialogHandler.OnClickListener {
                        override fun onClick(dialog: DatePickerDialog, year: Int, month: Int, dayOfMonth: Int) {
                            // The picker's month is zero-based, so month + 1 is used. For example,
                            // 1990, 0, 5 becomes "1990-01-05".
                            userInfo.出生年月 = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                            tvBirthDate.text = userInfo.出生年月
                        }
                    }).show()
        }

        llHeight.setOnClickListener {
            DialogUtils.editTextDialog(this, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // Only whole numbers parse. "170" gives 170, while "170.5" or an empty entry
                    // give null and show a toast, leaving the previous height in place. "0" is
                    // accepted here but still counts as missing in next().
                    val value = editText.text.toString().toIntOrNull()
                    if (value == null) {
                        ToastUtils.showShort("你输入的身高有误,请重新输入")
                        return
                    } else {
                        userInfo.身高 = value
                        tvHeight.text = userInfo.身高.toString()
                    }
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {
                }
            }, "请输入你的身高(cm)").show()
        }

        llWeight.setOnClickListener {
            DialogUtils.editTextDialog(this, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    // The weight is stored as the raw text with no numeric check. next() only
                    // requires that it is non-empty.
                    val value = editText.text.toString()
                    userInfo.体重 = value
                    tvWeight.text = userInfo.体重.toString()
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {
                }
            }, "请输入你的体重(kg)").show()
        }

        llAddress.setOnClickListener {
            DialogUtils.editTextDialog(this, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    val value = editText.text.toString()
                    tvAddress.text = value
                    userInfo.住址 = value
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {
                }
            }, "请输入你的详细住址").show()
        }

        llRelativesOfThePhone.setOnClickListener {
            DialogUtils.editTextDialog(this, object : DialogUtils.OnEditTextClickListener {
                override fun onPositiveClick(dialog: DialogInterface, editText: EditText) {
                    val value = editText.text.toString()
                    tvRelativesOfThePhone.text = value
                    userInfo.亲属联系手机 = value
                }

                override fun onNegativeClick(dialog: DialogInterface, editText: EditText) {
                }
            }, "请输入你亲属联系手机").show()
        }

        btnNext.setOnClickListener {
            next()
        }
    }

    /**
     * Checks run in this order, and the first missing field shows its toast and returns. Only one
     * message appears per tap, and no request is sent until all six checks pass. 性别 is not checked
     * because it always holds a value.
     */
    fun next() {
        if (userInfo.姓名.isEmpty()) {
            ToastUtils.showShort("请输入你的姓名");return
        }
        if (userInfo.身高 == 0) {
            ToastUtils.showShort("请输入你的身高");return
        }
        if (userInfo.出生年月.isEmpty()) {
            ToastUtils.showShort("请输入你的出生年月");return
        }
        if (userInfo.体重.isEmpty()) {
            ToastUtils.showShort("请输入你的体重");return
        }
        if (userInfo.住址.isEmpty()) {
            ToastUtils.showShort("请输入你的详细地址");return
        }
        if (userInfo.亲属联系手机.isEmpty()) {
            ToastUtils.showShort("请输入亲属联系手机");return
        }

        // This dialog is dismissed at the start of both callbacks, so it closes whether the call
        // succeeds or fails.
        val dialog = DialogUtils.showProgressDialog(this, "请稍候")
        RetrofitHelper.service(UserService::class.java).updateInfo(
                sex = userInfo.性别,
                height = userInfo.身高,
                birth = userInfo.出生年月,
                weight = userInfo.体重,
                address = userInfo.住址,
                familyMobile = userInfo.亲属联系手机,
                relName = userInfo.姓名
        ).enqueue(object : Callback<ApiGeneral> {
            // This callback is reached for transport failures such as no connection. Server error
            // responses arrive in onResponse instead.
            override fun onFailure(call: Call<ApiGeneral>?, t: Throwable?) {
                dialog.dismiss()
                TipsUtil.showFailure()
            }

            override fun onResponse(call: Call<ApiGeneral>?, response: Response<ApiGeneral>?) {
                dialog.dismiss()
                try {
                    // A null response or a null body (for example, an HTTP error status) throws
                    // here and is handled by the catch. That path shows the generic error toast
                    // instead of the server message.
                    val body = response!!.body()!!
                    ToastUtils.showShort(body.msg)
                    // The server's msg is shown whatever the outcome, but only a true type moves
                    // on to the next step. This activity stays on the back stack.
                    if (body.type) {
                        Register3Activity.start(this@Register2Activity)
                    }
                } catch (e: Exception) {
                    XLog.w("", e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                }
            }
        })

    }

    companion object {
        /**
         * Starts this screen with a plain Intent that carries no extras. All data is collected on
         * the screen itself.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, Register2Activity::class.java))
        }
    }
}
