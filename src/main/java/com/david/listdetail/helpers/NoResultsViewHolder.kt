package com.david.listdetail.helpers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.david.listdetail.R

/**
 * Håller textvyn i raden som visas när listan är tom.
 */
class NoResultsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView = view.findViewById(R.id.noResultsTextView)
}
