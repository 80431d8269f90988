package com.lorrorix.ehealth.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 *  ClassName：SimpleViewHolder
 *  Description：适配器的 ViewHolder
 */
class SimpleViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
