/*
 * Builds the three state views once, in the constructor, by calling the subclass factory methods
 * in the order empty, retry, loading, and keeps the results in the lateinit fields.
 */
package com.lorrorix.ehealth.view.exception

import android.content.Context
import android.view.View

/**
 *  ClassName：ExceptionHolder
 *  Description：显示空. ,载入失败,加载Loading
 */
abstract class ExceptionHolder(context: Context) {

    lateinit var mEmptyView: View
    lateinit var mRetryView: View
    lateinit var mLoadingView: View

    /**
     * This runs before any subclass initializer, so the factory methods should rely only on their
     * context argument.
     */
    init {
        init(context)
    }

    abstract fun setEmpty(context: Context): View

    abstract fun setRetry(context: Context): View

    abstract fun setLoading(context: Context): View

    private fun init(context: Context) {
        mEmptyView = setEmpty(context)
        mRetryView = setRetry(context)
        mLoadingView = setLoading(context)
    }

    abstract fun setOnClickRefresh(listener : View.OnClickListener)
}
