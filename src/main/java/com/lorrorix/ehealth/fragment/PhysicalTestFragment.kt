/*
 * Shows the home screen of basic check items, where each tile opens its own measurement screen and
 * a refresh loads the index from the service. A successful response fills the ad pager, sets the
 * toolbar title and the message icon, may pop up an ad dialog, and starts a timer that pages
 * through the ads. onViewCreated must store mRootView before it calls onRefresh, because the
 * response callback and the timer find their views through it. Each successful load replaces the
 * timer, and onDestroyView cancels it.
 */
package com.lorrorix.ehealth.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.BloodLipidsActivity
import com.lorrorix.ehealth.activity.BloodPressureActivity
import com.lorrorix.ehealth.activity.BloodSugarActivity
import com.lorrorix.ehealth.activity.BodyFatActivity
import com.lorrorix.ehealth.activity.MessageActivity
import com.lorrorix.ehealth.activity.UricAcidActivity
import com.lorrorix.ehealth.activity.WebViewActivity
import com.lorrorix.ehealth.adapter.AdAdapter
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiIndex
import com.lorrorix.ehealth.retrofit.entity.LunboArray
import com.lorrorix.ehealth.retrofit.service.ApCheckApiService
import com.lorrorix.ehealth.utils.TipsUtil
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 基础体检项
 */
class PhysicalTestFragment : BaseFragment() {
    /**
     * Controls whether the ad dialog appears. Only the dialog's close icon sets it to false, so
     * until then the dialog appears again on every successful load. Tapping the image when there
     * is no ad_url dismisses the dialog but leaves this true.
     */
    var isInit = true
    /**
     * Stays null until the first successful response, then holds the response's list, or an empty
     * list when the response has none. The timer reads its size.
     */
    var adArrayList: List<LunboArray>? = null
    /**
     * A cancelled Timer cannot schedule new tasks, so adSwitchAnim replaces this with a fresh
     * instance.
     */
    var timer = Timer()
    /**
     * Index of the last page the timer moved to. It is not reset when a new ad list arrives.
     */
    private var currentAd = 0

    companion object {
        /**
         * Factory that takes no arguments and returns a fresh instance.
         */
        fun new(): PhysicalTestFragment {
            return PhysicalTestFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_physical_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept in a field so the asynchronous callback and the timer task can look up views after
        // this method returns.
        mRootView = view
        view.findViewById<Toolbar>(R.id.mToolbar).title = ""
        view.findViewById<Toolbar>(R.id.mToolbar).setTitleTextColor(resources.getColor(R.color.white))
        mRootView.findViewById<Toolbar>(R.id.mToolbar).inflateMenu(R.menu.mall)
        val menuItemMall = mRootView.findViewById<Toolbar>(R.id.mToolbar).menu.findItem(R.id.itemMall)
        // Starts with the plain message icon, and the response may later switch it to the version
        // with a dot.
        menuItemMall.setIcon(R.mipmap.ic_xiaoxi_54x54)
        menuItemMall.setOnMenuItemClickListener {
            MessageActivity.start(activity!!)
            true
        }

        view.findViewById<LinearLayout>(R.id.llBG).setOnClickListener {
            BloodSugarActivity.start(activity!!)
        }
        view.findViewById<LinearLayout>(R.id.llF).setOnClickListener {
            BloodLipidsActivity.start(activity!!)
        }
        view.findViewById<LinearLayout>(R.id.llUA).setOnClickListener {
            UricAcidActivity.start(activity!!)
        }
        view.findViewById<LinearLayout>(R.id.llBP).setOnClickListener {
            BloodPressureActivity.start(activity!!)
        }
        view.findViewById<LinearLayout>(R.id.llBF).setOnClickListener {
            BodyFatActivity.start(activity!!)
        }
        view.findViewById<LinearLayout>(R.id.llOther).setOnClickListener {
            ToastUtils.showShort("功能正在开发中～")
        }
        // First load, made as soon as the views and listeners are ready.
        onRefresh()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        // The rotation starts again with the load that a new view makes.
        timer.cancel()
        super.onDestroyView()
    }

    override fun onRefresh() {
        RetrofitHelper.service(ApCheckApiService::class.java).getIndex()
                .enqueue(object : Callback<ApiIndex> {
                    override fun onFailure(call: Call<ApiIndex>, t: Throwable) {
                        // A network failure only shows a tip and logs the error, and the existing
                        // pager and title stay as they are.
                        TipsUtil.showFailure()
                        XLog.w("", t)
                    }

                    override fun onResponse(call: Call<ApiIndex>?, response: Response<ApiIndex>?) {
                        try {
                            // The body is forced non-null before the success check, so an empty
                            // body throws and ends in the catch below with the generic toast.
                            val apiIndex = response!!.body()!!
                            if (RetrofitHelper.isSuccess(response)) {
                                adArrayList = apiIndex.lunboArray ?: mutableListOf()
                                // A new adapter is built on every load, so the pager always shows
                                // the latest list.
                                mRootView.findViewById<ViewPager>(R.id.viewPager).adapter = AdAdapter(childFragmentManager, adArrayList!!)
                                mRootView.findViewById<ViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()
                                // Uses the app name when the response has no cName.
                                mRootView.findViewById<Toolbar>(R.id.mToolbar).title = apiIndex.cName
                                        ?: activity!!.getString(R.string.app_name)

                                // Only a hasMsg of exactly 1 shows the dot icon. Null or any other
                                // value restores the plain icon.
                                if (apiIndex.hasMsg != null && apiIndex.hasMsg == 1) {//有消息
                                    mRootView.findViewById<Toolbar>(R.id.mToolbar).menu.findItem(R.id.itemMall).setIcon(R.mipmap.ic_youxiaoxi_dot_58x58)
                                } else {
                                    mRootView.findViewById<Toolbar>(R.id.mToolbar).menu.findItem(R.id.itemMall).setIcon(R.mipmap.ic_xiaoxi_54x54)
                                }
                                // The dialog needs a non-empty ad_pic and isInit still true.
                                if (apiIndex.ad_pic != null && !apiIndex.ad_pic.isNullOrEmpty() && isInit) {
                                    val dialog = AlertDialog.Builder(mActivity!!, R.style.AlertDialogTheme).setView(R.layout.dialog_ad).create()
                                    dialog.show()
                                    // The image view is looked up only after show(), since an
                                    // AlertDialog builds the content of setView when it is shown.
                                    RetrofitHelper.bitmap(apiIndex.ad_pic!!, dialog.findViewById<ImageView>(R.id.ivAD)!!)
                                    dialog.findViewById<ImageView>(R.id.ivAD)!!.setOnClickListener {
                                        if (apiIndex.ad_url.isNullOrEmpty()) {
                                            dialog.dismiss()
                                        } else {
                                            WebViewActivity.start(activity!!, apiIndex.ad_url ?: return@setOnClickListener)
                                        }
                                    }
                                    dialog.findViewById<ImageView>(R.id.IvCancellation)!!.setOnClickListener {
                                        isInit = false
                                        dialog.dismiss()
                                    }
                                }
                                // Runs after every successful load and restarts the rotation with
                                // the current list.
                                adSwitchAnim()
                            } else {
                                // When the service reports no success, its own message is shown
                                // and the screen is left unchanged.
                                ToastUtils.showShort(apiIndex.msg)
                            }
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    private fun adSwitchAnim() {
        // Cancelling first keeps a single rotation running even when onRefresh is called more than
        // once.
        timer.cancel()
        timer = Timer()
        // 60 * 1000 / 12 is 5000 ms, so the first switch comes after 5 s and then repeats every 5
        // s.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The pager is moved inside mHandler.post rather than directly on the timer
                // thread.
                mHandler.post {
                    try {
                        // Wraps around at the last index. With 3 ads, the page goes 0 → 1 → 2 → 0.
                        currentAd = if (currentAd == adArrayList?.size!! - 1) 0 else ++currentAd
                        mRootView.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(currentAd, true)
                    } catch (e: Exception) {
                        XLog.w("", e)
                    }
                }
            }
        }, 60 * 1000 / 12, 60 * 1000 / 12)
    }
}
