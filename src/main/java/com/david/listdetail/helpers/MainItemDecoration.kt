/*
 * Adds a fixed gap under every row of a RecyclerView and no space on the other three sides; the
 * gap is read once, in pixels, from main_item_spacing.
 */
package com.david.listdetail.helpers

import android.content.res.Resources
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.david.listdetail.R

/**
 * Ger listans rader ett mellanrum av dimensionen main_item_spacing.
 */
class MainItemDecoration(resources: Resources) : RecyclerView.ItemDecoration() {

    private val spacing = resources.getDimensionPixelSize(R.dimen.main_item_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, spacing)
    }
}
