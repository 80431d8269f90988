/*
 * Shows a three-page swipeable intro, then records in Realm that it has been shown and opens the
 * main or login screen. onCreate calls setView, findViews and setOthers in that order, because the
 * adapter and listeners need the looked-up views. Each page is a WelcomeFragment whose image id
 * the adapter resolves from its position. Leaving goes through goNext, reached by the go button,
 * clickable only on the last page, or by overscrolling past that page.
 */
package com.lorrorix.ehealth.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.widget.EdgeEffectCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lorrorix.ehealth.R
import com.lorrorix.ehealth.fragment.BaseFragment
import com.lorrorix.ehealth.realm.RConifg
import com.viewpagerindicator.CirclePageIndicator

class WelcomeActivity : BaseActivity(), View.OnClickListener {

    private lateinit var mViewPager: ViewPager
    private lateinit var mBtnGo: Button
    private lateinit var mIndicator: CirclePageIndicator
    private lateinit var mAdapter: ViewPagerAdapter
    /**
     * The pager's internal right-edge overscroll effect, read by reflection in setOthers; it stays
     * null if that lookup fails, which turns off swipe-to-leave and leaves only the button.
     */
    private var rightEdge: EdgeEffectCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setView()
        findViews()
        setOthers()
    }

    protected fun setView() {
        setContentView(R.layout.activity_wellcome)

        statusBarColor()
    }

    protected fun findViews() {
        mViewPager = findViewById(R.id.vp)
        mBtnGo = findViewById(R.id.btn_go)
        mIndicator = findViewById(R.id.indicator)
    }

    protected fun setOthers() {
        mBtnGo.setOnClickListener(this)

        // Grab the pager's right edge effect so an overscroll past the last page can be detected
        try {
            // Any failure, such as a missing field or a failed cast, lands in the catch and leaves
            // rightEdge null.
            val field = mViewPager.javaClass.getDeclaredField("mRightEdge")
            field?.let {
                field.isAccessible = true
                val edge = field.get(mViewPager)
                rightEdge = edge as EdgeEffectCompat
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mAdapter = ViewPagerAdapter(supportFragmentManager)

        mViewPager.adapter = mAdapter
        mIndicator.setViewPager(mViewPager)


        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // An unfinished right edge effect here means a pull past the last page is under
                // way, which is treated like pressing the go button.
                if (rightEdge?.isFinished == false) goNext()
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Pages 0 and 1 shrink the button away and block clicks; page 2, the adapter's
                // last, shows it at full size.
                when (position) {
                    0 -> {
                        mBtnGo.isClickable = false
                        mBtnGo.animate().scaleX(0f).scaleY(0f)
                    }
                    1 -> {
                        mBtnGo.isClickable = false
                        mBtnGo.animate().scaleX(0f).scaleY(0f)
                    }
                    2 -> {
                        mBtnGo.isClickable = true
                        mBtnGo.visibility = View.VISIBLE
                        mBtnGo.animate().scaleX(1f).scaleY(1f)
                    }
                }
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_go -> {
                goNext()
            }
        }
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {

    }

    private fun goNext() {
        // The config row is read before the transaction; if none exists one is created inside it,
        // so afterwards rConifg is non-null either way.
        var rConifg = mRealm.where(RConifg::class.java).findFirst()
        mRealm.executeTransaction { realm ->
            if (rConifg == null) {
                rConifg = realm.createObject(RConifg::class.java)
            }
            rConifg!!.isShowWelcome = true
        }
        // isLogin picks the next screen; the activity then finishes so Back does not return to the
        // intro.
        if (rConifg!!.isLogin) {
            MainActivity.start(this)
        } else {
            LoginActivity.start(this)
        }
        finish()
    }

    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val fragment = WelcomeFragment()
            val args = Bundle()
            // Looks up mipmap resources named welcome_0, welcome_1 and welcome_2 by position;
            // getIdentifier yields 0 when no such resource exists.
            args.putInt(
                ARG_IMAGE_RES_ID, resources
                    .getIdentifier(
                        "welcome_$position", "mipmap",
                        packageName
                    )
            )
            fragment.arguments = args
            return fragment
        }

        override fun getCount(): Int {
            return 3
        }
    }


    class WelcomeFragment : BaseFragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val imageView = ImageView(inflater.context)
            // Arguments are required, so this fragment only works when built by
            // ViewPagerAdapter.getItem, which stores the image id under ARG_IMAGE_RES_ID.
            val args = arguments!!
            val resId = args.getInt(ARG_IMAGE_RES_ID)
            imageView.setImageResource(resId)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            return imageView
        }

        override fun onRefresh() {
        }

    }

    companion object {

        private const val ARG_IMAGE_RES_ID = "ARG_IMAGE_RES_ID"

        fun start(context: Context) {
            val starter = Intent(context, WelcomeActivity::class.java)
            context.startActivity(starter)
        }
    }
}
