/*
 * Extension functions for Android views. RecyclerView.dealEmptyView and the SwipeRefreshLayout
 * helpers add or remove a placeholder in the view's parent ViewGroup. They find it by the tag
 * "emptyView", so each parent holds at most one, and any of them can remove a placeholder another
 * added. The scrollSlowly functions use reflection to put a SlowlyScroller into a private scroller
 * field. The TabLayout helpers resize or enable each tab view, and loadJs runs script in a
 * WebView.
 */
package com.elritra.browser.extensions

import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.elritra.browser.R
import com.elritra.browser.widget.SlowlyScroller

/**
 * @desc 空view+适配器是否为空
 *
 * 设置列表为空时的数据显示
 */

fun RecyclerView.dealEmptyView(drawableResId: Int, text: String, topMargin: Int = 0) {
    // A null adapter gives a null count, not 0, so it takes the else branch and any placeholder is
    // removed.
    if (adapter?.itemCount == 0) {
        (parent as? ViewGroup)?.apply group@{
            val emptyView = findViewWithTag<View>("emptyView")
            // This returns from dealEmptyView itself, so an existing placeholder stays as it is,
            // even if the drawable or text now differ.
            emptyView?.also { return }
            LinearLayout(this@dealEmptyView.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                val imageView = ImageView(context)
                imageView.setImageResource(drawableResId)

                val desTextview = TextView(context)
                desTextview.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                desTextview.text = text
                desTextview.setTextColor(Color.parseColor("#b3b3b3"))
                desTextview.setPadding(0, context.dp2px(25f), 0, 0)

                //wrap_content的最小高度
                val emptyViewForBottomBar = FrameLayout(context)
                // The spacer is part of the centered column, so the icon and text move up by half
                // its height: a topMargin of 100 px raises them 50 px.
                emptyViewForBottomBar.minimumHeight = topMargin

                addView(imageView)
                addView(desTextview)
                addView(emptyViewForBottomBar)
                tag = "emptyView"
                layoutParams = ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                // The placeholder is added as the parent's last child, after the list.
                this@group.addView(this)
            }
        }
    } else {
        (parent as? ViewGroup)?.apply {
            findViewWithTag<View>("emptyView")?.also {
                removeView(it)
            }
        }
    }
}

/**
 * 显示列表占位图
 */
fun SwipeRefreshLayout.setListEmptyView() {
    (parent as? ViewGroup)?.apply group@{
        val emptyView = findViewWithTag<View>("emptyView")
        emptyView?.also { return }
        LinearLayout(this@setListEmptyView.context).apply {
            orientation = LinearLayout.VERTICAL
            // The column holds 15 copies of the placeholder image, each with 15dp margins on every
            // side.
            for (index in 1..15) {
                val imageView = ImageView(context)
                imageView.setImageResource(R.drawable.icon_list_placeholder)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(context.dp2px(15f), context.dp2px(15f), context.dp2px(15f), context.dp2px(15f))
                imageView.layoutParams = layoutParams
                addView(imageView)
            }
            tag = "emptyView"
            layoutParams = ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // Index 0 makes it the parent's first child, so later siblings, such as the refresh
            // layout, are laid out and drawn after it.
            this@group.addView(this, 0)
        }
    }
}

/**
 * This removes any view tagged "emptyView" in the parent, including one added by dealEmptyView.
 */
fun SwipeRefreshLayout.removeEmptyView() {
    (parent as? ViewGroup)?.apply {
        findViewWithTag<View>("emptyView")?.also {
            removeView(it)
        }
    }
}

/**
 * 控制viewpager滚动时长
 */
fun ViewPager.scrollSlowly(duration: Int = 1500) {
    val scroller = SlowlyScroller(context)
    scroller.setDuration(duration)
    // The private field is looked up by name, so later animated page changes use the new scroller
    // with the given duration.
    val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
    mScroller.isAccessible = true
    mScroller[this] = scroller
    mScroller.isAccessible = false
}

fun NestedScrollView.scrollSlowly(duration: Int = 1000) {
    // smoothScrollTo is final, so the private OverScroller is swapped, as for ViewPager above.
    val mScroller = NestedScrollView::class.java.getDeclaredField("mScroller")
    mScroller.isAccessible = true
    mScroller[this] = SlowlyScroller.Over(context, duration)
    mScroller.isAccessible = false
}


/**
 * 是否未完全可见
 */
fun View.isCoverd(): Boolean {
    val r = Rect()
    // This returns true unless the whole measured size is visible. At a measured size of 200x100
    // and a visible rect of 200x60 it returns true, and also when no part is visible on screen.
    return !(getGlobalVisibleRect(r) && r.width() >= measuredWidth && r.height() >= measuredHeight)
}

/**
 * 设置tablayout indicator跟data长度一样
 */
fun TabLayout.tabMargin() {
    // The first child is taken as the strip that holds one view per tab.
    val tabStrip: LinearLayout = this.getChildAt(0) as LinearLayout
    val divider: Int = context.dp2px(20f)
    for (i in 0 until tabStrip.childCount) {
        val tabView = tabStrip.getChildAt(i)
        val textViewField = tabView.javaClass.getDeclaredField("textView")
        textViewField.isAccessible = true
        var textView = textViewField[tabView] as TextView
        tabView.setPadding(0, 0, 0, 0)
        var width: Int
        if (textView.getWidth() == 0) {
            // Before layout the width is 0, so measure(0, 0) (UNSPECIFIED) gives the label's
            // natural width instead.
            textView.measure(0, 0)
            width = textView.getMeasuredWidth()
        } else {
            width = textView.getWidth()
        }
        val layoutParams = tabView.layoutParams as LinearLayout.LayoutParams
        // Each tab becomes as wide as its label plus 20dp on each side. At a density of 2, a 60 px
        // label takes a 140 px slot.
        layoutParams.width = width
        layoutParams.leftMargin = divider
        layoutParams.rightMargin = divider
        tabView.layoutParams = layoutParams
        tabView.invalidate()
        textViewField.isAccessible = false
    }
}

fun TabLayout.clickable(clickable: Boolean) {
    val tabStrip: LinearLayout = this.getChildAt(0) as LinearLayout
    for (i in 0 until tabStrip.childCount) {
        tabStrip.getChildAt(i)?.isClickable = clickable
    }
    // Half alpha marks the tabs as disabled.
    this.alpha = if (clickable) 1F else 0.5F
}

fun WebView.loadJs(jsString: String?) {
    // Null or empty script returns without loading anything.
    val jsString = jsString ?: return
    if (jsString.isEmpty()) return
    // API 19 and above use evaluateJavascript and ignore the result. Older versions load a
    // javascript: URL.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        this.evaluateJavascript(jsString) { }
    } else {
        this.loadUrl("javascript:$jsString")
    }
}
