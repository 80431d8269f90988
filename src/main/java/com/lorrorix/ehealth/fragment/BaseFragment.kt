/*
 * Shared base for tab and page fragments. onCreate opens a Realm and registers an LBroadcast
 * receiver, and onDestroy releases both. mActivity follows onAttach and onDetach. Each subclass
 * supplies onRefresh, which a REFRESH broadcast sent under the subclass's simple name triggers.
 */
package com.lorrorix.ehealth.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pritatia.android.LBroadcast
import io.realm.Realm

/**
 * Base of the tabs and pages. A subclass that sets mRootView before calling super.onCreateView
 * gets it back as the fragment's view. LBroadcast REFRESH sent under the class's simple name
 * calls onRefresh.
 */
abstract class BaseFragment : Fragment() {

    lateinit var mRootView: View

    /**
     * Null when the fragment is not attached, or when the host context is not an Activity.
     */
    var mActivity: Activity? = null

    /**
     * Opened in onCreate and closed in onDestroy. Do not use it outside that span.
     */
    lateinit var mRealm: Realm

    val mHandler = Handler(Looper.getMainLooper())

    private val lBroadcast = LBroadcast()

    abstract fun onRefresh()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as? Activity
    }

    override fun onDetach() {
        super.onDetach()
        mActivity = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRealm = Realm.getDefaultInstance()
        lBroadcast.register(javaClass.simpleName, object : LBroadcast.Response {
            override fun onCall(action: String, cmd: LBroadcast.CMD, data: Parcelable?) {
                if (cmd == LBroadcast.CMD.REFRESH) {
                    onRefresh()
                }
            }

            // Left empty: a FINISH sent to all screens does not affect fragments; their host
            // activity handles it.
            override fun onCallALL(action: String, cmd: LBroadcast.CMD, data: Parcelable?) {
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without mRootView, this falls back to Fragment's default, which has no view unless a
        // layout was passed to the constructor.
        return if (::mRootView.isInitialized) mRootView else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        lBroadcast.uRegister()
        mRealm.close()
        super.onDestroy()
    }
}
