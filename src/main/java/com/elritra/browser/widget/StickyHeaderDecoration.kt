/*
 * Draws group headers over a RecyclerView. getItemOffsets reserves header height above each item
 * that starts a group, and onDrawOver paints a header for the first visible child and for each
 * group-first child. The callback gives each position's group name; null means no header and no
 * space. The top header stays pinned until the next group's first item pushes it up.
 */
package com.elritra.browser.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.sp2px

/**
 * 分组吸顶标题：每组第一项上方画组名（callback 给出，null 不画），列表顶部一直显示当前组的标题，
 * 直到下一组把它顶上去
 */
class StickyHeaderDecoration(context: Context, private val callback: DecorationCallback) : RecyclerView.ItemDecoration() {
    private val mHeaderHeight = context.dp2px(30f)
    private val mTextLeft = context.dp2px(15f).toFloat()
    private val mBgPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.pageBg) }
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.textColorLight)
        textSize = context.sp2px(13f).toFloat()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isGroupFirst(parent.getChildAdapterPosition(view))) {
            outRect.top = mHeaderHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // 只画第一个可见项（吸顶）和每组的第一项
            if (i != 0 && !isGroupFirst(position)) continue
            val groupId = callback.getGroupId(position) ?: continue
            // With a 90 px header, a top child scrolled to -40 still gets its header drawn from 0
            // to 90; a lower group-first child gets it in the space reserved above it.
            var bottom = Math.max(mHeaderHeight, child.top).toFloat()
            val nextGroupId = callback.getGroupId(position + 1)
            // If the next item belongs to another group and this child's bottom, say 60, is above
            // 90, the header follows it and is drawn from -30 to 60.
            if (nextGroupId != null && nextGroupId != groupId && child.bottom < bottom) {
                bottom = child.bottom.toFloat()
            }
            c.drawRect(left, bottom - mHeaderHeight, right, bottom, mBgPaint)
            val fm = mTextPaint.fontMetrics
            // Centres the text vertically; ascent is negative, so the baseline sits half the
            // leftover height above the bottom.
            c.drawText(groupId, left + mTextLeft, bottom - (mHeaderHeight + fm.ascent + fm.descent) / 2, mTextPaint)
        }
    }

    /**
     * Position 0 with a group counts as a group start; any other position counts only when its
     * group differs from the previous one.
     */
    private fun isGroupFirst(position: Int): Boolean {
        if (position == RecyclerView.NO_POSITION) return false
        val groupId = callback.getGroupId(position) ?: return false
        return position == 0 || groupId != callback.getGroupId(position - 1)
    }

    interface DecorationCallback {
        fun getGroupId(position: Int): String?
    }
}
