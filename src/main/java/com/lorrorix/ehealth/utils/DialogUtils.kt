/*
 * Builds and shows the app's dialogs from AlertDialog, ProgressDialog and WebView pieces. Each
 * builder function creates a new dialog, and those that return it leave dismissing to the caller.
 * The two text-input dialogs share the same wiring: showKeyboard runs from an on-show listener,
 * and the window's alt-focus flag is cleared once the field gains focus. showWeb sends its page
 * through MyWebViewClient, which turns bridge links into WebViewActivity launches. editTextDialog
 * alone hands its dialog back unshown.
 */
package com.lorrorix.ehealth.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Build
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.blankj.utilcode.util.SizeUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.WebViewActivity

import java.net.URLDecoder

import org.json.JSONObject

object DialogUtils {


    /**
     * Resolves the string resource here and defers to the String overload, so both overloads
     * behave the same.
     */
    fun showProgressDialog(activity: Activity, @StringRes message: Int): ProgressDialog {
        return showProgressDialog(activity, activity.getString(message))
    }

    /**
     * 显示进度条
     */
    fun showProgressDialog(activity: Activity, message: String): ProgressDialog {
        // The dialog is built on the calling thread but shown on the UI thread, so this can return
        // before show() runs. If the activity is finishing, the dialog is returned without ever
        // being shown. setCancelable(false) means back presses cannot close it, so dismissal is
        // left to the caller.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(message)
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                progressDialog.show()
            }
        }
        return progressDialog
    }


    /**
     * 设置dialog 监听back 按键
     */
    fun setDialogOnBackKey(dialog: Dialog, onKeyListener: DialogInterface.OnKeyListener?) {
        // Dialog key listeners receive both the ACTION_DOWN and ACTION_UP events of a press, so a
        // custom listener is called twice per back press. Its return value decides whether default
        // handling continues. With no listener, the first back event dismisses the dialog.
        dialog.setOnKeyListener { dialogInterface, i, keyEvent ->
            if (onKeyListener != null && i == KeyEvent.KEYCODE_BACK) {
                //自己实现逻辑
                return@setOnKeyListener onKeyListener.onKey(dialogInterface, i, keyEvent)
            } else if (onKeyListener == null && i == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss()
            }
            // Returning false leaves the event, including any key other than back, to the dialog's
            // default key handling.
            false
        }
    }

    /***
     * 显示系统弹窗(只能显示一个按键)
     * @param title 可以传 null 或者 ""
     * @param message 提示内容
     * @param onClickListener 监听
     */
    fun showSystemDialog(context: Context, title: String?, message: String, onClickListener: DialogInterface.OnClickListener): AlertDialog {
        // This dialog is built on the application context, which has no AppCompat theme, so the
        // theme is passed explicitly. The system alert window (TYPE_APPLICATION_OVERLAY from
        // Android 8) lets it show without an activity window, but that needs the overlay permission.
        val builder = AlertDialog.Builder(context.applicationContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
        // The only button is the negative one. The caller's listener runs before cancel(), and
        // setCancelable(false) stops back presses from closing the dialog.
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("确定") { dialog, id ->
                    onClickListener.onClick(dialog, id)
                    dialog.cancel()
                }
        // Both a null and an empty title skip setTitle, so the dialog shows only its message.
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val alertDialog = builder.create()
        //设置Window类型为SYSTEM_ALERT
        alertDialog.window!!.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        alertDialog.show()
        return alertDialog
    }

    /***
     * 显示一个可以点击关闭的提示dialog
     * @param title  dialog 的 title
     * @param message dialog 的 message
     */
    fun showPromptDialog(context: Activity, title: String?, message: String): AlertDialog {
        // Unlike showSystemDialog, this builds on the activity itself, so the dialog uses that
        // activity's window and needs no overlay type. Only the button can close it.
        val builder = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(message).setCancelable(false)
                .setNegativeButton("确定") { dialog, id ->
                    dialog.cancel()
                }
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val alertDialog = builder.create()
        alertDialog.show()
        return alertDialog
    }

    interface OnClickListener {
        fun onPositiveClick(dialog: DialogInterface, id: Int)
        fun onNegativeClick(dialog: DialogInterface, id: Int)
    }

    /***
     * 显示Dialog(用于显示一些强提示、需要重视的提示)
     */
    fun showWarningDialog(activity: Activity, title: String?, message: String, onClickListener: OnClickListener): AlertDialog {
        // Neither button handler dismisses explicitly; AlertDialog closes itself after either
        // button's listener returns.
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("确定") { dialog, id ->
                    onClickListener.onPositiveClick(dialog, id)
                }
                .setNegativeButton("取消") { dialog, id ->
                    onClickListener.onNegativeClick(dialog, id)
                }
        if (title != null && title.isNotEmpty()) {
            builder.setTitle(title)
        }
        val alertDialog = builder.create()
        // When the activity is finishing or destroyed, the dialog is returned without being shown.
        if (!activity.isFinishing && !activity.isDestroyed) {
            alertDialog.show()
        }
        return alertDialog
    }

    /**
     * Opens a numeric entry dialog; a confirmed, trimmed, non-empty value replaces the TextView's
     * text.
     */
    fun numberEditorDialog(activity: Activity, textView: TextView, title: String) {
        val input = EditText(activity)
        val filters = arrayOfNulls<InputFilter>(1)
        // LengthFilter(8) caps the field at eight characters, so "12345.67" fits but a ninth
        // character is refused.
        filters[0] = LengthFilter(8)
        input.filters = filters
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        input.gravity = Gravity.CENTER


        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(title)
        builder.setView(input)
        builder.setPositiveButton("确定"
        ) { dialog, which ->
            val inputText = input.text.toString()
            // Trimming drops spaces and control characters at both ends. Input made only of spaces
            // becomes "" and leaves the TextView unchanged.
            val s = inputText.trim { it <= ' ' }
            if (s != "") {
                textView.text = s
            }
        }
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        // Clearing FLAG_ALT_FOCUSABLE_IM once the field has focus lets the dialog window work with
        // the soft keyboard.
        input.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
        // The keyboard request waits for the on-show callback, when the EditText is attached to a
        // visible window.
        dialog.setOnShowListener { dialog1: DialogInterface? -> showKeyboard(input) }
        dialog.show()
    }

    /**
     * Unlike numberEditorDialog, this returns the dialog unshown. The caller must call show(),
     * which then brings up the keyboard. Both listeners receive the EditText, so callers read its
     * text themselves.
     */
    fun editTextDialog(activity: Activity, listener: OnEditTextClickListener, hint: String = ""): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        val frameLayout = FrameLayout(activity)
        frameLayout.addView(input)
        // addView without explicit params gives the child FrameLayout's default layout params,
        // which is why this cast holds. The margins are 16dp at the sides and 4dp above and below,
        // which is 32px and 8px at density 2.
        val layoutParams: FrameLayout.LayoutParams = input.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(SizeUtils.dp2px(16f), SizeUtils.dp2px(4f), SizeUtils.dp2px(16f), SizeUtils.dp2px(4f))
        input.layoutParams = layoutParams
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setView(frameLayout)
        builder.setPositiveButton("确定"
        ) { dialog, which -> listener.onPositiveClick(dialog, input) }
        builder.setNegativeButton("取消") { dialog, which -> listener.onNegativeClick(dialog, input) }
        val dialog = builder.create()
        input.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
        dialog.setOnShowListener { dialog1: DialogInterface? -> showKeyboard(input) }


        return dialog
    }

    /**
     * 输入框获得焦点自动唤起键盘
     */
    fun showKeyboard(editText: EditText?) {
        // A null field is ignored. Focus is requested first because showSoftInput acts on the view
        // that holds input focus.
        if (editText != null) {
            //设置可获得焦点
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            //请求获得焦点
            editText.requestFocus()
            //调用系统输入法
            val inputManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(editText, 0)
        }
    }

    /***
     * 加载网页
     */
    fun showWeb(context: Activity, url: String, isShouldFinishActivity: Boolean = false) {
        // The dialog_web content is inflated only when show() runs. Every findViewById below must
        // therefore come after show(); before it they return null and the !! throws.
        val dialog: AlertDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme).setView(R.layout.dialog_web).create()
        dialog.show()

        dialog.findViewById<WebView>(R.id.web)!!.settings.javaScriptEnabled = true
        dialog.findViewById<WebView>(R.id.web)!!.settings.domStorageEnabled = true//开启DOM Storage
        dialog.findViewById<WebView>(R.id.web)!!.settings.useWideViewPort = true
        dialog.findViewById<WebView>(R.id.web)!!.settings.loadWithOverviewMode = true
        dialog.findViewById<WebView>(R.id.web)!!.settings.builtInZoomControls = true        //加载放大缩小控件
        dialog.findViewById<WebView>(R.id.web)!!.settings.displayZoomControls = false    //默认不显示系统控件
        dialog.findViewById<WebView>(R.id.web)!!.settings.setSupportZoom(false)

        // Every navigation the page attempts goes through
        // MyWebViewClient.shouldOverrideUrlLoading.
        dialog.findViewById<WebView>(R.id.web)!!.webViewClient = MyWebViewClient(context)

        dialog.findViewById<WebView>(R.id.web)!!.loadUrl(url)

        // The close icon dismisses the dialog and, when isShouldFinishActivity is true, also
        // finishes the host activity.
        dialog.findViewById<ImageView>(R.id.IvCancellation)!!.setOnClickListener {
            dialog.dismiss()
            if (isShouldFinishActivity) {
                context.finish()
            }
        }
    }

    /**
     * Intercepts navigation inside the web dialog and logs each page start and finish.
     */
    private class MyWebViewClient(val activity: Activity) : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                if (url!!.startsWith("hybridge://")) {
                    //处理解析
                    val bodyStr = URLDecoder.decode(url.replace("hybridge://", ""))
                    val jsonObject = JSONObject(bodyStr)
                    val bType = jsonObject.getInt("bType")

                    if (bType == 4) {
                        val dataObject = jsonObject.getJSONObject("data")
                        val targetUrl = dataObject.getString("url")
                        WebViewActivity.start(activity, targetUrl)
                    }
                }
            } catch (e: Exception) {
                XLog.w("", e)
            }

            // The super result is ignored and true is returned for every URL, so the WebView never
            // follows a link itself after the first loadUrl.
            super.shouldOverrideUrlLoading(view, url)

            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            XLog.d("view = [$view], url = [$url], favicon = [$favicon]")

        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            XLog.d("view = [$view], url = [$url]")
        }
    }


    interface OnEditTextClickListener {
        fun onNegativeClick(dialog: DialogInterface, editText: EditText)
        fun onPositiveClick(dialog: DialogInterface, editText: EditText)
    }


}
