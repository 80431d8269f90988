package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiHYBridge
import com.pritatia.android.LBroadcast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONObject

class WebViewActivity : BaseActivity() {

    /**
     * The view fields are assigned in onCreate and used with !! afterwards, so the clients and
     * onKeyDown rely on onCreate having run first.
     */
    private var mWebView: WebView? = null
    private var mProgressBar: ProgressBar? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * The address from the intent extra; onCreate loads it and onPageFinished compares the
     * finished URL against it.
     */
    private var mUrl: String = ""
    /**
     * Receives the Alipay result from the worker thread; it is created in onCreate on the main
     * thread, so it is bound to the main looper.
     */
    private var mHandler: Handler? = null

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here: it steps through WebView history while any remains and
        // closes the activity only at the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView!!.canGoBack()) {
                mWebView!!.goBack()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    companion object {
        val ARG_URL = "ARG_URL"
        fun start(context: Context, url: String) {
            val starter = Intent(context, WebViewActivity::class.java)
            starter.putExtra(ARG_URL, url)
            context.startActivity(starter)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_activitiy)

        mHandler = Handler()

        // start() always puts ARG_URL, so launches through it supply the address that is loaded at
        // the end of onCreate.
        mUrl = intent!!.getStringExtra(ARG_URL).toString()
        initToolbar("加载中...")
        mProgressBar = findViewById<ProgressBar>(R.id.progressBar)
        mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        mWebView = findViewById<WebView>(R.id.webView)
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.settings.domStorageEnabled = true
        mWebView!!.settings.useWideViewPort = true
        mWebView!!.settings.loadWithOverviewMode = true
        mWebView!!.settings.builtInZoomControls = true
        mWebView!!.settings.displayZoomControls = false
        mWebView!!.settings.setSupportZoom(false)
        // Replaces the default user agent entirely, so requests from this WebView carry only this
        // value.
        mWebView!!.settings.userAgentString = "cloudHospital"
        mWebView!!.webViewClient = MyWebViewClient()
        mWebView!!.webChromeClient = MyWebChromeClient()
        // Pull-to-refresh reloads the current page, but the layout is disabled just below, so this
        // listener stays inactive while it is disabled.
        mSwipeRefreshLayout!!.setOnRefreshListener {
            val currentUrl = mWebView!!.url
            if (null != currentUrl) {
                mWebView!!.loadUrl(currentUrl)
            }
        }
        mSwipeRefreshLayout!!.setEnabled(false)

        // webCookie is called before loadUrl, so whatever it prepares for this context is in place
        // for the first request.
        RetrofitHelper.webCookie(this)
        mWebView!!.loadUrl(mUrl)
    }

    private fun callWXPay(entity: ApiHYBridge.WechatOrder) {
        // The app id comes from the order payload and is registered before sendReq is called.
        val api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp(entity.appid)

        // Copies the order fields one to one into the SDK request; package1 feeds packageValue.
        val weChatPayEntity = PayReq()
        weChatPayEntity.appId = entity.appid
        weChatPayEntity.partnerId = entity.partnerid
        weChatPayEntity.prepayId = entity.prepayid
        weChatPayEntity.packageValue = entity.package1
        weChatPayEntity.nonceStr = entity.noncestr
        weChatPayEntity.timeStamp = entity.timestamp
        weChatPayEntity.sign = entity.sign
        api.sendReq(weChatPayEntity)
    }

    fun alipay(alipayOrder: ApiHYBridge.AlipayOrder) {
        // The payment call runs off the main thread; its result is posted back through mHandler as
        // a message with what = 1.
        thread {
            val alipay = PayTask(this@WebViewActivity)
            val result = alipay.payV2(alipayOrder.orderStr, true)
            Log.i("msp", result.toString())

            val msg = Message()
            msg.what = 1
            msg.obj = result
            mHandler!!.sendMessage(msg)
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            XLog.d("view = [" + view + "], url = [" + url + "]")

            try {
                if (url!!.startsWith("hybridge://")) {
                    // replace removes every occurrence of the prefix, and the rest is then
                    // URL-decoded into JSON text.
                    val json = URLDecoder.decode(url.replace("hybridge://", ""))
                    val objJson = JSONObject(json)
                    when (objJson.getInt("bType")) { // 业务类型:1-微信支付，2-支付宝支付，3-登录过期，4-调用原生h5预览
                        1 -> {
                            var entity = Gson().fromJson(
                                objJson.getString("data"),
                                ApiHYBridge.WechatOrder::class.java
                            )
                            callWXPay(entity)
                        }
                        2 -> {
                            val alipayOrder = Gson().fromJson(
                                objJson.getString("data"),
                                ApiHYBridge.AlipayOrder::class.java
                            )
                            alipay(alipayOrder)
                        }
                        3 -> {
                            // The activity is finished, a FINISH command is broadcast, and the
                            // login screen is opened with this activity as its context.
                            finish()
                            ToastUtils.showShort("登录状态已失效,请重新登录")
                            LBroadcast.sendAll(LBroadcast.CMD.FINISH)
                            LoginActivity.start(this@WebViewActivity)
                        }
                        4 -> {
                            // Opens the URL in a new instance of this activity, stacked above the
                            // current one.
                            var url = objJson.getJSONObject("data").getString("url")
                            WebViewActivity.start(this@WebViewActivity, url)
                        }
                        else -> {
                            XLog.w("未处理类型")
                        }
                    }
                    // Returning true for any bridge URL keeps the WebView from navigating to it.
                    return true
                }
            } catch (ex: Exception) {
                XLog.w("", ex)
                return true
            }

            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            if (mUrl == url) {
            }
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Progress strictly between 0 and 100 shows the bar; 0 or 100 hides it and stops any
            // refresh spinner. For example, 45 shows the bar at 45, while 100 hides it.
            if (newProgress > 0 && newProgress < 100) {
                mProgressBar!!.visibility = View.VISIBLE
                mProgressBar!!.progress = newProgress
            } else {
                mProgressBar!!.visibility = View.GONE
                mSwipeRefreshLayout!!.isRefreshing = false
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            // Empty titles are ignored, so the toolbar keeps its previous text, starting with the
            // loading title set in onCreate.
            if (TextUtils.isEmpty(title)) {
                return
            }
            findViewById<Toolbar>(R.id.mToolbar).setTitle(title)
        }
    }

}
