/*
 * Logs each HTTP exchange through XLog: it times the call, reads the whole response body, and
 * builds one message from the request line, the POST form fields or body, the response text and
 * the elapsed time. Reading the body uses it up, so the caller gets a rebuilt response whose body
 * is made from the string that was read. If anything throws, the error is logged and the response
 * already received is returned; if there is none, the exception is rethrown.
 */
package com.lorrorix.ehealth.retrofit

import com.elvishew.xlog.XLog
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class LogInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Declared outside the try so the catch can hand back a response already received; a
        // failed call is not sent again but its error handed on.
        var response: Response? = null
        try {
            val request = chain.request()
            val t1 = System.currentTimeMillis()
            // The timing covers the interceptors after this one and the network round trip,
            // because proceed returns only once they finish.
            response = chain.proceed(chain.request())
            val t2 = System.currentTimeMillis()
            val time = t2 - t1
            val mediaType = response!!.body()?.contentType()
            val content = response.body()?.string()
            var logstring = request.toString() + "\n"
            if ("POST" == request.method()) {
                val sb = StringBuilder()
                // Only FormBody gets a per-field listing. For fields a=1 and b=2 the log shows
                // "RequestParams:{a=1,b=2}", with names and values as URL-encoded.
                if (request.body() is FormBody) {
                    val body = request.body() as FormBody?
                    val size = body!!.size()
                    if (size > 0) {
                        var i = 0
                        while (i < size) {
                            sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",")
                            ++i
                        }
                    }
                    // drop the trailing comma
                    if (sb.isNotEmpty()) sb.delete(sb.length - 1, sb.length)
                    logstring += "RequestParams:{$sb}\n"
                } else {
                    // Other POST bodies are logged by their toString, not by their content, and no
                    // newline follows, so "Response:" continues on the same line.
                    logstring += "body{" + request.body() + "}"
                }
            }
            logstring = logstring + "Response:" + content + "\n"
            // The elapsed time is added last, in milliseconds, after a Chinese label.
            logstring = "${logstring}耗时: $time 毫秒"
            XLog.b().apply { d(logstring) }
            // the body has been consumed above, so hand on a fresh copy
            return response!!.newBuilder()
                .body(ResponseBody.create(mediaType, content))
                .build()
        } catch (e: Exception) {
            XLog.w("", e)
            if (response != null) {
                return response!!
            } else {
                throw e
            }
        }
    }
}
