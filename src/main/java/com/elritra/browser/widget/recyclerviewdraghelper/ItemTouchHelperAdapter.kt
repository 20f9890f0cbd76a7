/*
 * Lets drag and swipe gestures change a list adapter's data.
 */
package com.elritra.browser.widget.recyclerviewdraghelper

/**
 * 拖动排序、滑动删除的列表适配器
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
