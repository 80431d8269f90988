/*
 * Inflates the default empty, retry and loading layouts that ExceptionHolder requests from its
 * constructor, each with a null parent so none is attached yet, and wires one refresh listener to
 * the retry and empty layouts.
 */
package com.lorrorix.ehealth.view.exception

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.lorrorix.ehealth.R

/**
 *  ClassName：ExceptionBaseViewHolder
 *  Description：显示异常信息页面的Holder
 */
open class ExceptionBaseViewHolder(private val mContext: Context) : ExceptionHolder(mContext) {

    /**
     * 点击重新刷新的操作
     *
     * @param listener listener
     */
    override fun setOnClickRefresh(listener: View.OnClickListener) {
        // The safe call skips a layout that has no btnExRefresh button, and the loading layout
        // never gets this listener.
        mRetryView.findViewById<Button>(R.id.btnExRefresh)?.setOnClickListener(listener)
        mEmptyView.findViewById<Button>(R.id.btnExRefresh)?.setOnClickListener(listener)
    }

    override fun setEmpty(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.base_empty, null)
    }

    override fun setRetry(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.base_retry, null)
    }

    override fun setLoading(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.base_loading, null)
    }
}
