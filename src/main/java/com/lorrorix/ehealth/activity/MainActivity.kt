/*
 * Hosts the app's main screen: a tab bar where each tab shows one fragment held in a shared
 * container, plus a launch-time permission request and a profile fetch. onCreate reads a stored
 * layout flag, and initView builds the fragments and tabs in matching order. onCreate may then
 * open the message screen on top, and finally asks for location and Bluetooth permissions.
 * Selecting a tab hides every fragment except the one at that tab's position. The profile request
 * runs asynchronously. On success it saves birth and height into a single local Realm record, and
 * any error while reading the reply closes the screen.
 */
package com.lorrorix.ehealth.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.google.android.material.tabs.TabLayout
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.EncyclopediaFragment
import com.lorrorix.ehealth.fragment.MallFragment
import com.lorrorix.ehealth.fragment.MineFragment
import com.lorrorix.ehealth.fragment.PhysicalTestFragment
import com.lorrorix.ehealth.realm.RConifg
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiMyInfo
import com.lorrorix.ehealth.retrofit.service.ApiMineService
import com.lorrorix.ehealth.utils.TipsUtil
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity() {
    /**
     * Fragments in tab order: the fragment at index i belongs to the tab at position i, so any
     * insertion here must be matched by a tab added at the same position.
     */
    val mFragments = ArrayList<Fragment>()
    /**
     * Holds the stored MAIN_CONFIG value, read in onCreate before initView uses it to decide
     * whether the encyclopedia page exists.
     */
    private var pageConfig: Int = 0

    companion object {
        /**
         * Starts this screen from any context; the new-task flag lets a non-activity context
         * launch it. Passing true makes onCreate open the message screen once the tabs are built.
         */
        fun start(context: Context, isEnterMessage: Boolean = false) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("isEnterMessage", isEnterMessage)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pageConfig = SPUtils.getInstance().getInt("MAIN_CONFIG",0)
        val isEnterMessage = intent.getBooleanExtra("isEnterMessage", false)
        initView()
        // The message screen is started after initView, so the tabs and fragments already exist
        // beneath it.
        if (isEnterMessage) {
            MessageActivity.start(this)
        }
        checkPermissions(this,this)
    }

    fun checkPermissions(activity: Activity?, context: Context?) {
        //check bluetooth permission
        val PERMISSION = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // All five permissions are requested together, with request code 1, as soon as any one of
        // them is missing.
        if (!hasPermissions(context, *PERMISSION)) {
            if (activity != null) {
                ActivityCompat.requestPermissions(
                    activity,
                    PERMISSION,
                    1
                )
            }
        }
    }

    /**
     * A null context counts as having every permission, so nothing is requested; a null entry in
     * permissions throws at the !! check.
     */
    fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
        if (context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission!!
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    private fun initView() {
        mFragments.add(PhysicalTestFragment.new())
        mFragments.add(MineFragment.newInstance())
        var tab = tabs.newTab()
        tab.setCustomView(R.layout.tab)
        tab.setIcon(R.drawable.tab_0)
        tab.text = "检测"
        tabs.addTab(tab)

        // A stored MAIN_CONFIG of 0, or no stored value, leaves out the encyclopedia tab and its
        // fragment, so there are either 3 or 4 tabs.
        if(pageConfig!=0){
            mFragments.add(1, EncyclopediaFragment.new())
            tab = tabs.newTab()
            tab.setCustomView(R.layout.tab)
            tab.setIcon(R.drawable.tab_1)
            tab.text = "百科"
            tabs.addTab(tab)
        }

        // Mall always goes just before the last entry, Mine. Without the encyclopedia the list
        // becomes PhysicalTest, Mall, Mine (3 pages); with it, PhysicalTest, Encyclopedia, Mall,
        // Mine (4 pages), the same order in which the tabs are added.
        mFragments.add(mFragments.size - 1, MallFragment.newInstance())
        tab = tabs.newTab()
        tab.setCustomView(R.layout.tab)
        tab.setIcon(R.drawable.tab_3)
        tab.text = "商城"
        tabs.addTab(tab)

        tab = tabs.newTab()
        tab.setCustomView(R.layout.tab)
        tab.setIcon(R.drawable.tab_4)
        tab.text = "我的"
        tabs.addTab(tab)

        tabs.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val index = tab!!.position
                // A tab position with no matching fragment leaves the visible page unchanged.
                if (mFragments.size > index) {
                    val transaction = supportFragmentManager.beginTransaction()
                    for ((i, f) in mFragments.withIndex()) {
                        if (i == index) {
                            transaction.show(mFragments[index])
                        } else {
                            transaction.hide(f)
                        }
                    }
                    // commitAllowingStateLoss lets the switch go through even after the activity's
                    // state has been saved, but that change is then not kept in the saved state.
                    transaction.commitAllowingStateLoss()
                }
            }
        })
        tabs.getTabAt(0)?.select()

        // Every fragment is added once to the same container and then hidden, so switching tabs
        // only changes visibility and each fragment keeps its state. The first fragment starts
        // visible. Pages restored with the activity's saved state are removed first, so the
        // container holds only those the tabs switch.
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.id == R.id.flFragment }.forEach { transaction.remove(it) }
        for (f in mFragments) {
            transaction.add(R.id.flFragment, f).hide(f)
        }
        transaction.show(mFragments.first())
        transaction.commitAllowingStateLoss()

        // The profile is fetched each time the activity is created, and Retrofit delivers these
        // callbacks on the main thread.
        RetrofitHelper.service(ApiMineService::class.java).getMyInfo().enqueue(object : Callback<ApiMyInfo> {
            override fun onFailure(call: Call<ApiMyInfo>, t: Throwable) {
                TipsUtil.showFailure()
                XLog.w("",t)
            }

            override fun onResponse(call: Call<ApiMyInfo>, response: Response<ApiMyInfo>) {
                try {
                    // A missing body, such as from an error status, throws here and ends in the
                    // catch below, which closes the screen.
                    val body = response.body()!!
                    if(body.type){
                        val realm = Realm.getDefaultInstance()
                        try {
                            // Only one RConifg record is kept: the first one found is updated, or
                            // one is created when none exists. A null infoJson or birth throws
                            // inside the transaction; Realm cancels the transaction before the
                            // exception reaches the outer catch.
                            realm.executeTransaction {
                                var config = it.where(RConifg::class.java).findFirst()
                                if(config==null){
                                   config = it.createObject(RConifg::class.java)
                                }
                                config!!.birth = body.infoJson!!.birth!!
                                config.height = body.infoJson!!.height
                            }
                        } finally {
                            // The Realm instance is closed whether or not the transaction
                            // succeeds.
                            realm.close()
                        }
                    } else {
                        // A false type shows the server's message as is, which reads as the text
                        // null when msg is null.
                        ToastUtils.showShort("${body.msg}")
                    }

                } catch (e: Exception) {
                    XLog.w("",e)
                    ToastUtils.showShort("发生错误,请稍后再试")
                    // Any error while handling the reply closes the main screen.
                    finish()
                }
            }
        })
    }
}
