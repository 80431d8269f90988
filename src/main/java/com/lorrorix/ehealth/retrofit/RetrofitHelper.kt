/*
 * Keeps one OkHttpClient and one Retrofit for the app's API, plus helpers for checking results,
 * loading images and sharing cookies. init must run before service, since service dereferences
 * sRetrofit with !!. Each request first passes CommonInterceptor, which adds the mobileType and
 * versionCode query parameters. When the ehealth.server property parses as a URL, a second
 * interceptor redirects the request, and LogInterceptor runs last. Cookies live in CookiesManager,
 * and webCookie copies them to the WebView store. isSuccess reads errorCode and msg from any
 * response body by reflection, so body classes only need fields with those names.
 */
package com.lorrorix.ehealth.retrofit

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.SparseArray
import android.webkit.CookieManager
import android.widget.ImageView
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.LoginActivity
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.cookie.CookiesManager
import com.lorrorix.ehealth.utils.TipsUtil
import com.pritatia.android.LBroadcast
import io.realm.Realm
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    const val HOST_URL = "https://api.health-service.example"
    const val BASE_URL = "$HOST_URL/"
    const val CODE_HEADER = "HTTP状态码："
    private val sCodeArray = SparseArray<String>()
    private var sRetrofit: Retrofit? = null
    private var sOkHttpClient: OkHttpClient? = null

    init {
        // 41 codes are stored, each as CODE_HEADER followed by the number, so 404 maps to
        // "HTTP状态码：404".
        sCodeArray.put(100, "$CODE_HEADER" + "100")
        sCodeArray.put(101, "$CODE_HEADER" + "101")
        sCodeArray.put(200, "$CODE_HEADER" + "200")
        sCodeArray.put(201, "$CODE_HEADER" + "201")
        sCodeArray.put(202, "$CODE_HEADER" + "202")
        sCodeArray.put(203, "$CODE_HEADER" + "203")
        sCodeArray.put(204, "$CODE_HEADER" + "204")
        sCodeArray.put(205, "$CODE_HEADER" + "205")
        sCodeArray.put(206, "$CODE_HEADER" + "206")
        sCodeArray.put(300, "$CODE_HEADER" + "300")
        sCodeArray.put(301, "$CODE_HEADER" + "301")
        sCodeArray.put(302, "$CODE_HEADER" + "302")
        sCodeArray.put(303, "$CODE_HEADER" + "303")
        sCodeArray.put(304, "$CODE_HEADER" + "304")
        sCodeArray.put(305, "$CODE_HEADER" + "305")
        sCodeArray.put(306, "$CODE_HEADER" + "306")
        sCodeArray.put(307, "$CODE_HEADER" + "307")
        sCodeArray.put(400, "$CODE_HEADER" + "400")
        sCodeArray.put(401, "$CODE_HEADER" + "401")
        sCodeArray.put(402, "$CODE_HEADER" + "402")
        sCodeArray.put(403, "$CODE_HEADER" + "403")
        sCodeArray.put(404, "$CODE_HEADER" + "404")
        sCodeArray.put(405, "$CODE_HEADER" + "405")
        sCodeArray.put(406, "$CODE_HEADER" + "406")
        sCodeArray.put(407, "$CODE_HEADER" + "407")
        sCodeArray.put(408, "$CODE_HEADER" + "408")
        sCodeArray.put(409, "$CODE_HEADER" + "409")
        sCodeArray.put(410, "$CODE_HEADER" + "410")
        sCodeArray.put(411, "$CODE_HEADER" + "411")
        sCodeArray.put(412, "$CODE_HEADER" + "412")
        sCodeArray.put(413, "$CODE_HEADER" + "413")
        sCodeArray.put(414, "$CODE_HEADER" + "414")
        sCodeArray.put(415, "$CODE_HEADER" + "415")
        sCodeArray.put(416, "$CODE_HEADER" + "416")
        sCodeArray.put(417, "$CODE_HEADER" + "417")
        sCodeArray.put(500, "$CODE_HEADER" + "500")
        sCodeArray.put(501, "$CODE_HEADER" + "501")
        sCodeArray.put(502, "$CODE_HEADER" + "502")
        sCodeArray.put(503, "$CODE_HEADER" + "503")
        sCodeArray.put(504, "$CODE_HEADER" + "504")
        sCodeArray.put(505, "$CODE_HEADER" + "505")
    }

    /**
     * Only the first call builds Retrofit; later calls do nothing, whatever context they pass.
     */
    fun init(context: Context) {
        if (sRetrofit == null) {
            sRetrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    /**
     * The context is used only for the CookiesManager when the client is first built. Later calls
     * return the cached client, so all callers share one cookie jar.
     */
    fun client(context: Context): OkHttpClient {
        if (sOkHttpClient == null) sOkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(CommonInterceptor())
            .apply {
                // -Dehealth.server=http://127.0.0.1:8080 sends every request to that server instead
                HttpUrl.parse(System.getProperty("ehealth.server") ?: "")?.let { server ->
                    addInterceptor { chain ->
                        val url = chain.request().url().newBuilder()
                            .scheme(server.scheme()).host(server.host()).port(server.port()).build()
                        // Only scheme, host and port are replaced, so path and query stay. They
                        // include the parameters added by CommonInterceptor, which runs earlier
                        // because application interceptors run in the order they were added.
                        chain.proceed(chain.request().newBuilder().url(url).build())
                    }
                }
            }
            .addInterceptor(LogInterceptor())
            .cookieJar(CookiesManager(context))
            .build()
        return sOkHttpClient!!
    }

    // Copies the HTTP client's cookies (without expiry) into the WebView cookie store; under the
    // setting ehealth.server they are those kept for that server, and its pages get them
    fun webCookie(context: Context) {
        val cookieManager = CookieManager.getInstance()
        // The property is used only if it parses, and otherwise BASE_URL is used, which keeps the
        // !! on the parse below from failing.
        val url = System.getProperty("ehealth.server")?.takeIf { HttpUrl.parse(it) != null } ?: BASE_URL
        var cookies = client(context).cookieJar()
            .loadForRequest(HttpUrl.parse(url)!!)
        cookies.forEach {
            val cookie = it.toString()
            var temp: String? = cookie
            try {
                // The lazy group stops at the first ';' after "expires=". For example, "a=b;
                // expires=X; path=/" becomes "a=b; ; path=/". An expires attribute with no ';'
                // after it does not match and stays in.
                val pattern = Pattern.compile(".*expires=(.+?);.*")
                val match = pattern.matcher(cookie)
                temp = if (match.find()) {
                    val groupN = match.group(1)
                    cookie.replace("expires=$groupN", "")
                } else {
                    cookie
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If the regex step throws, the unmodified cookie is set. Each cookie is set on its
            // own, since one string is read as one cookie and its attributes.
            cookieManager.setCookie(url, temp)
        }
    }

    /**
     * Each call creates a new proxy for the interface from the shared Retrofit.
     */
    fun <T> service(service: Class<T>): T = sRetrofit!!.create(service)

    /**
     * Returns true only when errorCode is 111111. A null body shows a toast. Code 100011 clears
     * the stored login flag, sends LBroadcast's FINISH command and starts LoginActivity. Any other
     * code shows the body's msg field as a toast. If the errorCode field cannot be read, a generic
     * error tip is shown. All of these return false.
     */
    fun isSuccess(response: Response<*>): Boolean {
        // The return inside apply leaves isSuccess itself, because apply is inline.
        val resultBo = response.body().apply {
            if (this == null) {
                ToastUtils.showShort("返回数据为空")
                return false
            }
        }
        try {
            ReflectUtils.reflect(resultBo).let { rfResultBo ->
                rfResultBo.field("errorCode").get<Int>().let {
                    // A null errorCode takes the else branch and so shows msg.
                    if (it != null && it == 100011) {
                        // clear the login flag and go back to the login screen
                        Realm.getDefaultInstance().apply {
                            executeTransaction {
                                val conifg = it.where(RConifg::class.java).findFirst()
                                // If no config record exists, nothing is changed and the redirect
                                // to login still happens.
                                conifg?.isLogin = false
                            }
                            close()
                        }
                        LBroadcast.sendAll(LBroadcast.CMD.FINISH)
                        LoginActivity.start(Utils.getApp())
                    } else {
                        if (it != null && it == 111111) {
                            return true
                        }
                        try {
                            ToastUtils.showShort(rfResultBo.field("msg").get<String>())
                        } catch (e: Exception) {
                            XLog.w("", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            TipsUtil.shwoUnknownError()
            XLog.w("", e)
        }
        return false
    }

    /**
     * An empty url returns without touching the view, so the view keeps whatever image it had. A
     * negative defResId skips the placeholder and error image.
     */
    fun bitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.pic_suolvtu_270x240) {
        if (TextUtils.isEmpty(url))return
        val glide = Glide.with(imageView.context)
            .load(url)
        if (defResId >= 0) glide.apply(RequestOptions().placeholder(defResId).error(defResId))
        glide.into(imageView)
    }

    fun circleBitmap(url: String, imageView: ImageView, defResId: Int = R.mipmap.ic_touxiang_172x172) {
        if (TextUtils.isEmpty(url))return
        val glide = Glide.with(imageView.context)
            .load(url).apply(RequestOptions.circleCropTransform())
        if (defResId >= 0) glide.apply(RequestOptions().placeholder(defResId).error(defResId))
        // The load is posted to the view's main looper, so this method can be called from any
        // thread. bitmap calls into directly and so must be called on the main thread.
        Handler(imageView.context.mainLooper).post {
            glide.into(imageView)
        }
    }

    /**
     * Rebuilds every request with mobileType=1 and versionCode=v1.1.1 appended, keeping the method
     * and body. Scheme and host are set to their current values. If a URL already has these
     * parameters, addQueryParameter adds a second copy.
     */
    class CommonInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val url = request.url().newBuilder()
                .scheme(request.url().scheme())
                .host(request.url().host())
                .addQueryParameter("mobileType", "1")
                .addQueryParameter("versionCode", "v1.1.1")
                .build()
            val authorised = request
                .newBuilder()
                .url(url)
                .method(request.method(), request.body()).build()
            return chain.proceed(authorised)
        }
    }
}
