/*
 * Shows a toolbar and a tab strip over a view pager with one page per encyclopedia class from
 * ApiPediaService. onViewCreated installs the adapter while dataArray is still empty, so there are
 * no pages at first. initView then asks for the class list. On a good response dataArray is
 * replaced and the adapter is told to rebuild, and the inner adapter reads that shared field for
 * its count, titles and page fragments. A failed or malformed response leaves the pager as it was
 * and shows a message.
 */
package com.lorrorix.ehealth.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.blankj.utilcode.util.ToastUtils
import com.elvishew.xlog.XLog
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.ApiPediaClassList
import com.lorrorix.ehealth.retrofit.service.ApiPediaService
import com.lorrorix.ehealth.utils.TipsUtil
import kotlinx.android.synthetic.main.fragment_encyclopedia.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EncyclopediaFragment : Fragment() {

    companion object {
        fun new(): EncyclopediaFragment {
            return EncyclopediaFragment()
        }
    }

    /**
     * Shared with ViewPageAdapter: getCount, getPageTitle and getItem all index into it, so it
     * must be replaced before notifyDataSetChanged is called.
     */
    var dataArray: List<ApiPediaClassList.DataArrayBean> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_encyclopedia, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pages are added through the child manager, so they are nested under this fragment and
        // removed with it.
        val fragmentManager = childFragmentManager
        val pagerAdapter = ViewPageAdapter(fragmentManager)
        vpEncyclopedia.adapter = pagerAdapter

        // After this the tab labels come from getPageTitle, so the tabs change whenever dataArray
        // does and the adapter is notified.
        tabs.setupWithViewPager(vpEncyclopedia)
        mToolbar.title = "百科"
        mToolbar.setTitleTextColor(resources.getColor(R.color.white))

        initView()
    }

    private fun initView() {
        RetrofitHelper.service(ApiPediaService::class.java)
                .getClassList()
                .enqueue(object : Callback<ApiPediaClassList> {
                    override fun onFailure(call: Call<ApiPediaClassList>?, t: Throwable?) {
                        TipsUtil.showFailure()
                    }

                    override fun onResponse(call: Call<ApiPediaClassList>?, response: Response<ApiPediaClassList>?) {
                        try {
                            // A missing response or body throws inside the try and ends in the
                            // toast below. A null dataArray becomes an empty list, which leaves
                            // zero pages.
                            dataArray = response!!.body()!!.dataArray ?: ArrayList()
                            // The page count and titles change together. getItemPosition returns
                            // POSITION_NONE, so every existing page is replaced.
                            vpEncyclopedia.adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            XLog.w("", e)
                            ToastUtils.showShort("发生错误,请稍后再试")
                        }
                    }
                })
    }

    inner class ViewPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            super.getPageTitle(position)
            return dataArray[position].className
        }

        // Pages are always recreated so a reloaded class list is shown
        override fun getItemPosition(`object`: Any): Int {
            super.getItemPosition(`object`)
            return POSITION_NONE
        }

        override fun getCount(): Int {
            return dataArray.size
        }

        override fun getItem(position: Int): Fragment {
            // Only the first tab, at position 0, is built with the ad flag, so only that page
            // shows the carousel.
            return EncyclopediaListFragment.new(dataArray[position].classId, position == 0)
        }
    }
}
