/*
 * Application entry that sets up each shared library once per process, before any screen starts.
 */
package com.lorrorix.ehealth

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.Utils
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import io.realm.Realm

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        XLog.init(LogLevel.ALL)
        // Must run before any screen or fragment calls Realm.getDefaultInstance in onCreate.
        Realm.init(this)
        RetrofitHelper.init(this)
        JPushInterface.init(this)
    }
}
