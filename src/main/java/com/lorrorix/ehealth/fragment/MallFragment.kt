package com.lorrorix.ehealth.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.WebViewActivity
import com.lorrorix.ehealth.realm.RConifg

import java.net.URLDecoder

import kotlinx.android.synthetic.main.fragment_mall.view.*

import org.json.JSONObject

/**
 * 商城
 *
 */
class MallFragment : BaseFragment() {

    companion object {
        fun newInstance(): MallFragment {
            val fragment = MallFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.mWebView.settings.javaScriptEnabled = true
        view.mWebView.settings.domStorageEnabled = true
        view.mWebView.settings.useWideViewPort = true
        view.mWebView.settings.loadWithOverviewMode = true
        view.mWebView.settings.builtInZoomControls = false
        view.mWebView.settings.setSupportZoom(false)
        view.mWebView.settings.displayZoomControls = false

        // The assignment replaces the whole default user agent, so the server sees only this fixed
        // string.
        view.mWebView.settings.userAgentString = "cloudHospital"

        view.mWebView.webViewClient = MyWebViewClient()
        view.mWebView.webChromeClient = MyWebChromeClient()

        // findFirst gives null when no record is stored; the template then writes the text null
        // into the route, e.g. #/home/null.
        val conifg = mRealm.where(RConifg::class.java).findFirst()
        view.mWebView.loadUrl("http://app.vendor.example/mall/index.html#/home/${conifg?.userID}")

        view.mToolbar.title = "商城"

        view.mToolbar.inflateMenu(R.menu.mall)

        view.mToolbar.menu.findItem(R.id.itemMall).setOnMenuItemClickListener {
            // Returning true marks the menu click as handled; the card route reuses the config
            // read above.
            WebViewActivity.start(mActivity!!,"http://app.vendor.example/mall/index.html#/card/${conifg?.userID}")
            true
        }
    }

    override fun onRefresh() {
    }

    private inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                // A null url throws at url!!, which the catch below logs, and the method then
                // returns false.
                if (url!!.startsWith("hybridge://")) {
                    // Every occurrence of the prefix is removed, and the rest is URL-decoded with
                    // the default charset and parsed. For example, a decoded
                    // {"bType":4,"data":{"url":"..."}} opens that url, while bad JSON or a missing
                    // key throws and is only logged.
                    val json = JSONObject(URLDecoder.decode(url.replace("hybridge://", "")))
                    val bType = json.getInt("bType")
                    // bType 4: open the given url in a WebViewActivity
                    if (bType == 4) {
                        val link = json.getJSONObject("data").getString("url")
                        WebViewActivity.start(mActivity!!,link)
                    }
                }
            } catch (e: Exception) {
                XLog.w("", e)
            }
            super.shouldOverrideUrlLoading(view, url)
            // Only the bridge's urls are taken here; any other link loads in the page.
            return url?.startsWith("hybridge://") == true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            XLog.d("view = [" + view + "], url = [" + url + "], favicon = [" + favicon + "]")
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            XLog.d("view = [" + view + "], url = [" + url + "]")
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {

        /**
         * TextUtils.isEmpty is also true for a null title; if the fragment's view is gone, view!!
         * throws and the catch logs it.
         */
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            XLog.d("view = [" + view + "], title = [" + title + "]")
            if (TextUtils.isEmpty(title)) return
            try {
                this@MallFragment.view!!.mToolbar.title = title
            } catch (e: Exception) {
                XLog.w("", e)
            }
        }
    }
}
