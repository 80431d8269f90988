/*
 * Shows a pull-to-refresh news list for one class, with an optional ad carousel above it. new()
 * stores classId and isHasAD in the arguments, and onCreate reads them back. onViewCreated wires
 * the RecyclerView and the refresh listener, then calls onRefresh for the first load and starts
 * the ad timer when ads are on. onRefresh sends the news request, and when ads are on it also
 * sends the carousel request. Each response replaces dataArray or adArrayList before the matching
 * adapter is refreshed. The timer advances the carousel on a background thread by posting to
 * mHandler, and onDestroyView cancels it.
 */
package com.lorrorix.ehealth.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.WebViewActivity
import com.lorrorix.ehealth.adapter.AdAdapter
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiLunbo
import com.lorrorix.ehealth.retrofit.entity.ApiPediaNewsList
import com.lorrorix.ehealth.retrofit.entity.LunboArray
import com.lorrorix.ehealth.retrofit.service.ApiPediaService
import com.lorrorix.ehealth.utils.TipsUtil
import com.lorrorix.ehealth.view.SimpleViewHolder
import kotlinx.android.synthetic.main.fragment_encyclopedia_list.*
import kotlinx.android.synthetic.main.fragment_encyclopedia_list.view.*
import kotlinx.android.synthetic.main.item_encyclopedia_list.view.*
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EncyclopediaListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        fun new(classId: Int, isHasAD: Boolean): EncyclopediaListFragment {
            val fragment = EncyclopediaListFragment()
            val bundle = Bundle()
            // The values go in the arguments Bundle, not in fields, so they are restored when the
            // system recreates the fragment. onCreate reads them back.
            bundle.putInt("classId", classId)
            bundle.putBoolean("isHasAD", isHasAD)
            fragment.arguments = bundle
            return fragment
        }
    }

    var dataArray: List<ApiPediaNewsList.DataArrayBean> = ArrayList()
    /**
     * Stays null until the first carousel answer. Until then each timer tick throws inside its try
     * and the error is only logged.
     */
    var adArrayList: List<LunboArray>? = null
    var classId: Int? = null
    var isHasAD: Boolean? = null

    /**
     * Index of the carousel page last selected by the timer, wrapping back to 0 after the last ad.
     */
    private var currentAd: Int = 0

    /**
     * Kept so that onDestroyView can stop the ticks that belong to the old view.
     */
    private var adTimer: Timer? = null

    private val listAdapter: ListAdapter = ListAdapter()

    override fun onRefresh() {
        // The spinner is also set for the first load from onViewCreated, not only when the user
        // pulls.
        theRefresh.isRefreshing = true
        RetrofitHelper.service(ApiPediaService::class.java)
                .getNewsList(classId!!)
                .enqueue(object : Callback<ApiPediaNewsList> {
                    override fun onFailure(call: Call<ApiPediaNewsList>?, t: Throwable?) {
                        // The user may have left the page before the answer came: its view is
                        // gone then.
                        if (view == null) return
                        TipsUtil.showFailure()
                        theRefresh.isRefreshing = false
                    }

                    override fun onResponse(call: Call<ApiPediaNewsList>?, response: Response<ApiPediaNewsList>?) {
                        if (view == null) return
                        theRefresh.isRefreshing = false
                        try {
                            // A missing response or body throws into the catch. A null dataArray
                            // becomes an empty list, so the list is cleared.
                            dataArray = response!!.body()!!.dataArray ?: ArrayList()
                            listAdapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })

        // The carousel is fetched again on every refresh, but only on fragments created with
        // isHasAD true.
        if (isHasAD == true) {
            RetrofitHelper.service(ApiPediaService::class.java)
                    .getLunbo()
                    .enqueue(object : Callback<ApiLunbo> {
                        override fun onFailure(call: Call<ApiLunbo>?, t: Throwable?) {
                            TipsUtil.showFailure()
                        }

                        override fun onResponse(call: Call<ApiLunbo>?, response: Response<ApiLunbo>?) {
                            if (view == null) return
                            try {
                                adArrayList = response!!.body()!!.lunboArray ?: ArrayList()
                                // The ad frame becomes visible only after a good answer. Each
                                // refresh installs a new AdAdapter over the new list.
                                mRootView.flAD.visibility = View.VISIBLE
                                mRootView.viewPager.adapter = AdAdapter(childFragmentManager, adArrayList!!)
                                mRootView.viewPager.adapter!!.notifyDataSetChanged()
                            } catch (e: Exception) {
                                XLog.w("", e)
                                ToastUtils.showShort("发生错误,请稍后再试")
                            }
                        }
                    })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt and getBoolean fall back to 0 and false if the keys are missing.
        classId = arguments!!.getInt("classId")
        isHasAD = arguments!!.getBoolean("isHasAD")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_encyclopedia_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRootView = view

        rvList.layoutManager = LinearLayoutManager(activity)
        rvList.adapter = listAdapter

        theRefresh.setOnRefreshListener(this)
        // Loads at once, so the list fills without waiting for a pull.
        onRefresh()
        if (isHasAD == true) adSwitchAnim()
    }

    override fun onDestroyView() {
        // onViewCreated starts the rotation again for a new view.
        adTimer?.cancel()
        super.onDestroyView()
    }

    // Cycles the ad pager every 5 seconds
    private fun adSwitchAnim() {
        val timer = Timer()
        adTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask.run executes on the Timer's own thread, so the pager change is posted
                // through mHandler instead of touching the view directly.
                mHandler.post {
                    try {
                        // With 3 ads, currentAd goes 1, 2, then back to 0, because 2 equals size
                        // minus 1.
                        currentAd = if (currentAd == adArrayList?.size!! - 1) 0 else currentAd + 1
                        mRootView.viewPager!!.setCurrentItem(currentAd, true)
                    } catch (e: Exception) {
                        XLog.w("", e)
                    }
                }
            }
        }, 5000L, 5000L)
    }

    inner class ListAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            return SimpleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_encyclopedia_list, parent, false))
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val itemView = holder.itemView
            // position stays within dataArray, because getItemCount reports its size.
            val bean = dataArray[position]
            itemView.tvItemTitle.text = bean.title
            itemView.tvTime.text = bean.createTime
            itemView.tvThumbUpFor.text = bean.readNum.toString()
            RetrofitHelper.bitmap(bean.smallPic.toString(), itemView.ivSmallPic)
            // The listener captures this row's bean, and each bind replaces it, so a recycled row
            // opens the link of the item it now shows.
            itemView.setOnClickListener { WebViewActivity.start(activity!!, bean.detailsUrl!!) }
        }
    }
}
