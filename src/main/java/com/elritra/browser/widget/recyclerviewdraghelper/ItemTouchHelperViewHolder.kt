/*
 * Lets a list item react when a drag starts and ends.
 */
package com.elritra.browser.widget.recyclerviewdraghelper

/**
 * 拖动开始（选中）和结束时通知列表项
 */
interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
