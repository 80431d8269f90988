package com.lorrorix.ehealth.activity

import android.os.Bundle
import com.blankj.utilcode.util.SPUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiHomeConfig
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Launcher: keeps the home config's menu.bike as MAIN_CONFIG, then opens the welcome pages on the
 * first start, else main or login by the stored login flag.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitHelper.service(ApiMineService::class.java)
            .getHomeConfig()
            .enqueue(object : Callback<ApiHomeConfig> {
                override fun onFailure(call: Call<ApiHomeConfig>, t: Throwable) {
                    XLog.w("", t)
                    next()
                }

                override fun onResponse(call: Call<ApiHomeConfig>, response: Response<ApiHomeConfig>) {
                    response.body()?.menu?.let { SPUtils.getInstance().put("MAIN_CONFIG", it.bike) }
                    next()
                }
            })
    }

    private fun next() {
        // mRealm is closed once the screen is destroyed.
        if (isDestroyed) return
        val rConifg = mRealm.where(RConifg::class.java).findFirst()
        if (rConifg == null || !rConifg.isShowWelcome) {
            WelcomeActivity.start(this)
        } else if (rConifg.isLogin) {
            MainActivity.start(this)
        } else {
            LoginActivity.start(this)
        }
        finish()
    }
}
