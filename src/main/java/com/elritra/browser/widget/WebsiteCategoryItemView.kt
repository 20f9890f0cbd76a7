/*
 * Lays out one website category as wrapping rows of fixed-width text cells: a "[ name ]" header
 * cell followed by one cell per site that has a non-empty URL. Construction inflates the layout,
 * then initData feeds each entry through addItem, which measures the last row and either appends
 * the cell or opens a new row and retries. Only the first row starts visible; the rest are created
 * at height zero and toggled together by tapping the header, which flips the shared expanded flag.
 * Site taps go to the WebsiteController set through setWebsiteController; until one is set, site
 * taps do nothing.
 */
package com.elritra.browser.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.elritra.browser.R
import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.bean.WebsiteCategoryBean
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.screenWidth
import com.elritra.browser.extensions.toDisplayText
import com.elritra.browser.extensions.toggleAnim

class WebsiteCategoryItemView : FrameLayout {
    /**
     * Cell widths are the usable width divided by this count; with a 1080px screen and a 60px
     * margin, each site cell is 204px wide.
     */
    private val itemCountPerRow: Int = 5
    /**
     * Total horizontal inset, split in half between the left and right padding in initView and
     * subtracted from the screen width when sizing and wrapping rows.
     */
    private var leftRightMargin: Int = 0
    private var mWebsiteController: WebsiteController? = null

    private var mWebsiteCategoryBean: WebsiteCategoryBean? = null

    /**
     * Starts false because rows after the first are created at zero height.
     */
    private var expanded: Boolean = false

    /**
     * Context must be non-null here, and the view is fully built before the constructor returns.
     */
    constructor(context: Context?, websiteCategoryBean: WebsiteCategoryBean) : super(context) {
        leftRightMargin = context!!.dp2px(20f)
        mWebsiteCategoryBean = websiteCategoryBean
        initView(context)
        initData(mWebsiteCategoryBean!!)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.view_website_category_item, this)
        setPadding(leftRightMargin / 2, 0, leftRightMargin / 2, 0)
    }

    private fun initData(bean: WebsiteCategoryBean) {
        //添加网址大类
        addItem("[ " + bean.categoryName + " ]", bean.categoryUrl, true)
        //展示详细网址
        val size = bean.lstWebSite.size
        for (i in 0 until size) {
            //网址名字
            val webName = bean.lstWebSite[i].webName.toDisplayText()
            //网址链接
            val webUrl = bean.lstWebSite[i].webUrl.toDisplayText()
            // Entries whose URL is empty after toDisplayText get no cell at all.
            if(webUrl.isNotEmpty())
                addItem(webName, webUrl, false)
        }
    }

    /**
     * genarate seprate divider between items
     *
     * @return the divider view
     */
    private fun generateLinearDividers(): View {
        val divider = View(context)
        val height = context.dp2px(16f)
        val params = LinearLayout.LayoutParams(1, height)
        divider.setLayoutParams(params)
        divider.setBackgroundColor(ActivityCompat.getColor(context, R.color.dividerColor))
        return divider
    }

    private fun addItem(textStr: String, url: String, isCategory: Boolean) {
        // Only the very first row is created visible; every later row comes from the wrap branch
        // below, hidden.
        if (getCurrentRowIndex() < 0) {
            addRow(true)
        }
        val itemBox: LinearLayout = findViewById<LinearLayout>(R.id.itemBox).getChildAt(getCurrentRowIndex()) as LinearLayout
        val linearLayout: LinearLayout = itemBox.getChildAt(0) as LinearLayout
        // Measuring unspecified gives the row's natural width, the sum of its fixed-width cells
        // and dividers.
        linearLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val item = generateItem(textStr, url, isCategory)
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val totalWidth = linearLayout.measuredWidth + item.measuredWidth
        //if current line can't add item, create a new line
        if (totalWidth > context.screenWidth() - leftRightMargin && linearLayout.childCount != 0) {
            // Continuing the 1080px example, header 203 plus divider 1 plus four sites is 1020,
            // which fits; a fifth site gives 1224 and wraps. The childCount check lets an empty
            // row take any cell, so this retry cannot loop forever.
            addRow(false)
            addItem(textStr, url, isCategory)
        } else {
            linearLayout.addView(item)
            if (isCategory)
                linearLayout.addView(generateLinearDividers())
        }
    }

    private fun addRow(needShow: Boolean) {
        val vertical = LinearLayout(context)
        vertical.orientation = LinearLayout.VERTICAL

        val horizontal = LinearLayout(context)
        horizontal.orientation = LinearLayout.HORIZONTAL
        horizontal.gravity = Gravity.CENTER_VERTICAL

        val horizontalBottomDivider = View(context)
        horizontalBottomDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        horizontalBottomDivider.setBackgroundColor(ActivityCompat.getColor(context, R.color.dividerColor))

        vertical.addView(horizontal)
        vertical.addView(horizontalBottomDivider)
        findViewById<LinearLayout>(R.id.itemBox).addView(vertical)
        if (!needShow) {
            // Zero height hides the row until stretchRow toggles it.
            val vParams = vertical.layoutParams
            vParams.height = 0
            vertical.layoutParams = vParams
        }
    }

    private fun generateItem(textStr: String, url: String, isCategory: Boolean): LinearLayout {
        val item = LinearLayout(context)
        item.gravity = Gravity.CENTER

        // The header is one pixel narrower to leave room for the 1px divider placed after it, so a
        // header row lines up with five site cells.
        val itemWidth = if(isCategory) {
            (context.screenWidth() - leftRightMargin) / itemCountPerRow - 1
        } else {
            (context.screenWidth() - leftRightMargin) / itemCountPerRow
        }
        item.layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val textview = TextView(context)
        item.addView(textview)
        textview.text = textStr
        val verticalPaddingValue = textview.context.dp2px(8f)
        textview.setPadding(0, verticalPaddingValue, 0, textview.context.dp2px(8f))
        if (isCategory) {
            textview.textSize = 15f
            textview.setTextColor(ActivityCompat.getColor(textview.context, R.color.mainColor))
            textview.setOnClickListener {
                stretchRow()

                // If no tracker is available, the row toggle still happens and the analytics event
                // is skipped.
                val tracker: Tracker? = FingerApp.getTracker()
                tracker?.send(HitBuilders.EventBuilder().setCategory(textview.context.getString(R.string.ga_category_website_category))
                        .setAction(textStr).build())
            }
        } else {
            textview.textSize = 15f
            textview.setTextColor(ActivityCompat.getColorStateList(textview.context, R.color.textcolor_common))
            // Passes the display name and URL captured when the cell was built.
            textview.setOnClickListener { mWebsiteController?.onToWebsite(textStr,url) }
        }
        return item
    }

    internal fun stretchRow() {
        val itemBox = findViewById<LinearLayout>(R.id.itemBox)
        val rowCount = itemBox.childCount
        // Starts at 1 so the first row always stays visible; each other row is given the target
        // state !expanded before the flag flips.
        for (i in 1 until rowCount) {
            val child = findViewById<LinearLayout>(R.id.itemBox).getChildAt(i)
            child.toggleAnim(!expanded)
        }
        expanded = !expanded
    }

    /**
     * addItem always works on the last row, so -1 signals that none exists yet.
     */
    private fun getCurrentRowIndex(): Int {
        return if (findViewById<LinearLayout>(R.id.itemBox).getChildCount() == 0)
            -1
        else
            findViewById<LinearLayout>(R.id.itemBox).getChildCount() - 1
    }

    fun setWebsiteController(controller: WebsiteController) {
        mWebsiteController = controller
    }

    interface WebsiteController {
        fun onToWebsite(name: String, url: String)
    }
}
