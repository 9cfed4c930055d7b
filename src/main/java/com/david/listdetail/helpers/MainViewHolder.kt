/*
 * Looks up the four views of a row_main row once, when the holder is made, so a recycled row needs
 * no further lookups. A missing id fails at construction, because each property is non-null.
 */
package com.david.listdetail.helpers

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.david.listdetail.R

/**
 * Håller vyerna i en rad av row_main.
 */
class MainViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val listItemTextView: TextView = view.findViewById(R.id.listItemTextView)
    val translationTextView: TextView = view.findViewById(R.id.translationTextView)
    val typeText: TextView = view.findViewById(R.id.typeTextView)
    val favoriteCheckBox: CheckBox = view.findViewById(R.id.favoriteCheckBox)
}
