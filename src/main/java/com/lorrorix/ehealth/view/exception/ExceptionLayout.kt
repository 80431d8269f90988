package com.lorrorix.ehealth.view.exception

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Wraps a screen's content (its children in the layout) and switches between that content and
 * the holder's loading, retry and empty views. The content shows until one of those is asked for.
 */
class ExceptionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var mHolder: ExceptionHolder? = null

    /**
     * Set through setHolder; reading it before a holder was set throws.
     */
    var holder: ExceptionHolder
        get() = mHolder!!
        @JvmName("assignHolder")
        set(value) {
            setHolder(value)
        }

    fun setHolder(holder: ExceptionHolder): ExceptionHolder {
        mHolder?.let {
            removeView(it.mEmptyView)
            removeView(it.mRetryView)
            removeView(it.mLoadingView)
        }
        mHolder = holder
        for (view in holderViews()) {
            view.visibility = View.GONE
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        return holder
    }

    fun showLoadingView() = show(mHolder?.mLoadingView)

    fun showRetryView() = show(mHolder?.mRetryView)

    fun showEmptyView() = show(mHolder?.mEmptyView)

    fun showContentView() = show(null)

    private fun holderViews(): List<View> =
        mHolder?.let { listOf(it.mEmptyView, it.mRetryView, it.mLoadingView) } ?: emptyList()

    /**
     * Shows only the given holder view, or with null only the content.
     */
    private fun show(target: View?) {
        val holderViews = holderViews()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val visible = if (child in holderViews) child === target else target == null
            child.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
