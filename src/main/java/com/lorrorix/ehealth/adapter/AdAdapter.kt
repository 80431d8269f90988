package com.lorrorix.ehealth.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.lorrorix.ehealth.fragment.AdFragment
import com.lorrorix.ehealth.retrofit.entity.LunboArray

/**
 * Pages follow mList by index. The count is the list size, so an empty list shows no pages.
 */
class AdAdapter(
    fm: FragmentManager,
    private val mList: List<LunboArray>
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return AdFragment.newInstance(mList[position])
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // Forces every page to be recreated on notifyDataSetChanged
        return PagerAdapter.POSITION_NONE
    }
}
