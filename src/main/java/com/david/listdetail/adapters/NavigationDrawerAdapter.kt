/*
 * Supplies the drawer's rows: the app name as a header, then the strings of
 * navigation_drawer_rows. It declares two view types, so a recycled header view is never handed
 * back for an ordinary row, and the reverse. Each row is a single TextView whose text is set from
 * its position.
 */
package com.david.listdetail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.david.listdetail.R

/**
 * Navigationslådans rader: rad 0 är en rubrik med appens namn, rad 1-5 de val som MainActivity
 * hanterar efter position.
 */
class NavigationDrawerAdapter(context: Context) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Index 0 holds the app name, so entry n of the string array sits at drawer position n + 1.
     */
    private val rows = arrayOf(context.getString(R.string.app_name)) + context.resources.getStringArray(R.array.navigation_drawer_rows)

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A convertView comes back only for a row of the same view type, so reusing it keeps the
        // right layout.
        val view = convertView ?: layoutInflater.inflate(
                if (position == 0) R.layout.navigation_drawer_header else R.layout.row_navigation_drawer, parent, false)
        (view as TextView).text = rows[position]
        return view
    }
}
