/*
 * Shared base for every screen. onCreate opens a Realm, creates a screen-bright wake lock, and
 * registers an LBroadcast receiver under the class's simple name. onDestroy undoes the receiver
 * and the Realm. REFRESH broadcasts reach only screens that implement
 * SwipeRefreshLayout.OnRefreshListener, while FINISH sent to all closes every live screen.
 * Subclasses call initToolbar and the window helpers after setContentView.
 */
package com.lorrorix.ehealth.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.utils.DialogUtils
import com.pritatia.android.LBroadcast
import com.umeng.socialize.UMShareAPI
import io.realm.Realm

/**
 * Base of every screen: an open Realm, the toolbar, the screen-on helpers and the local broadcasts
 * sent under the class's simple name (REFRESH) or to all screens (FINISH).
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Usable only between onCreate and onDestroy. Each screen has its own instance, opened in
     * onCreate and closed in onDestroy.
     */
    lateinit var mRealm: Realm

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Not reference counted: screens acquire it at every resume and release it once.
     */
    var mWakeLock: PowerManager.WakeLock? = null

    /**
     * One receiver per screen. It is registered in onCreate and must be unregistered in onDestroy.
     */
    private val lBroadcast = LBroadcast()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRealm = Realm.getDefaultInstance()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ehealth:" + javaClass.simpleName)
        mWakeLock?.setReferenceCounted(false)
        // The key is the simple class name, so two open screens of the same class both receive a
        // broadcast sent to that name.
        lBroadcast.register(javaClass.simpleName, object : LBroadcast.Response {
            override fun onCall(action: String, cmd: LBroadcast.CMD, data: Parcelable?) {
                val activity = this@BaseActivity
                // A screen that does not implement OnRefreshListener ignores REFRESH.
                if (cmd == LBroadcast.CMD.REFRESH && activity is SwipeRefreshLayout.OnRefreshListener) {
                    activity.onRefresh()
                }
            }

            override fun onCallALL(action: String, cmd: LBroadcast.CMD, data: Parcelable?) {
                if (cmd == LBroadcast.CMD.FINISH) {
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        // Unregistering first means no broadcast can call onRefresh after the Realm is closed.
        lBroadcast.uRegister()
        mRealm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results to the UMeng share SDK, so share or login flows it started get their
        // outcome.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Makes the layout's mToolbar the action bar; its back arrow closes the screen.
     */
    fun initToolbar(title: String) {
        // Throws if the layout has no mToolbar view. Call it after setContentView.
        val toolbar = findViewById<Toolbar>(R.id.mToolbar)!!
        toolbar.title = title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Transparent status bar with the content drawn under it.
     */
    fun statusBarColor() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Lays the content out under the status bar while keeping insets stable, so the
        // transparent color below shows what is behind it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Returns the dialog, so the caller must dismiss it when the work ends.
     */
    fun showProgressDialog(message: String = "请稍候"): ProgressDialog {
        return DialogUtils.showProgressDialog(this, message)
    }

    /**
     * Works through a window flag while this screen is shown, independent of mWakeLock.
     */
    fun keepScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun releaseScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
