/*
 * Gives every list item equal top and bottom padding of half of space and no side padding.
 */
package com.elritra.browser.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表项的默认间距：每项上下各留 space 的一半，相邻两行相隔 space
 */
class DefaultItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer division drops a remainder: space 9 gives 4 on each side, so rows sit 8 apart.
        outRect.set(0, space / 2, 0, space / 2)
    }
}
