/*
 * Shows one carousel ad image inside a pager page and, when enabled, opens its link in a web view
 * on tap. The LunboArray passed to newInstance travels through the arguments bundle, is read back
 * in onCreate, and is used in onViewCreated to load the picture and wire the click.
 */
package com.lorrorix.ehealth.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.SPUtils
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.activity.WebViewActivity
import com.lorrorix.ehealth.retrofit.RetrofitHelper
import com.lorrorix.ehealth.retrofit.entity.LunboArray

class AdFragment : BaseFragment() {


    private var ad: LunboArray? = null
    /**
     * A copy of the MAIN_CONFIG preference taken when the view is created; zero, the default,
     * makes taps do nothing.
     */
    private var pageConfig = 0

    private lateinit var mIvAd: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = arguments!!.getParcelable(ARG_AD)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mRootView is set before the base implementation is called, and that call's result is
        // returned as the view.
        mRootView = inflater.inflate(R.layout.fragment_ad, container, false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pageConfig = SPUtils.getInstance().getInt("MAIN_CONFIG", 0)
        mIvAd = mRootView.findViewById(R.id.iv_ad)
        mIvAd.setOnClickListener {
            if (pageConfig != 0) {
                if (ad?.url?.isNotEmpty() == true) {
                    WebViewActivity.start(mActivity!!, ad!!.url!!)
                }
            }
        }
        // A missing picture address is passed on as an empty string.
        RetrofitHelper.bitmap(ad!!.pic ?: "", mIvAd)
    }

    override fun onRefresh() {
    }

    companion object {
        private const val ARG_AD = "ARG_AD"

        fun newInstance(_ad: LunboArray?): AdFragment {
            val args = Bundle()
            args.putParcelable(ARG_AD, _ad)
            val fragment = AdFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
