/*
 * Generic RecyclerView adapter over a mutable item list with at most one header view and one
 * footer view. Every data index is shifted by the header count when RecyclerView is notified.
 * Subclasses create item holders through onCreate and fill them through onBind. Header and footer
 * positions get a plain Holder and are never bound. A prompt TextView built at construction can be
 * shown as the header with showTopToastHeader, which posts a HideTopToastRunnable that later
 * animates the prompt out and removes the header. Clicks reach the optional listener with the
 * index into datas, not the adapter position.
 */
package com.elritra.browser.adapter.base

import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.elritra.browser.R
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.toggleAnim

abstract class CommonRecyclerAdapter<T>(mContext: Context, mDatas: MutableList<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var topPromptHeaderView: TextView? = null
    private var headerView: View? = null
    private var footerView: View? = null
    private var listener: OnItemClickListener<T>? = null
    /**
     * Holds the same list object passed in as mDatas, so the caller's list and the adapter share
     * changes; adapter position equals index here plus getHeaderCount().
     */
    var datas: MutableList<T> = mDatas
    protected var inflater: LayoutInflater?

    companion object {
        // The header is only reported at position 0 and the footer only at the last position, so
        // there is at most one of each.
        val TYPE_HEADER = 0
        val TYPE_NORMAL = 1
        val TYPE_FOOTER = 2
    }

    init {
        inflater = LayoutInflater.from(mContext)
        initTopToastHeader(mContext)
    }

    /**
     * Built once per adapter and reused by every showTopToastHeader call: full width, 40dp tall,
     * centred text on the main colour.
     */
    private fun initTopToastHeader(context: Context) {
        topPromptHeaderView = TextView(context)
        topPromptHeaderView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        topPromptHeaderView!!.setBackgroundColor(ActivityCompat.getColor(context, R.color.mainColor))
        topPromptHeaderView!!.setTextColor(ActivityCompat.getColor(context, R.color.white))
        topPromptHeaderView!!.height = context.dp2px(40f)
        topPromptHeaderView!!.gravity = Gravity.CENTER
    }

    /**
     * Replaces whatever header is currently set, so a header set earlier through setHeaderView is
     * dropped.
     */
    fun showTopToastHeader(message: String) {
        if (topPromptHeaderView == null) return
        topPromptHeaderView!!.text = message
        topPromptHeaderView!!.visibility = View.VISIBLE
        setHeaderView(topPromptHeaderView)
        headerView!!.toggleAnim(true)
        postHideTopToastHeader()
    }

    // Hides the prompt header again after a short delay
    private fun postHideTopToastHeader() {
        if (topPromptHeaderView == null) return
        // After 800 ms the runnable plays the hide animation and only then removes the header.
        // Handler() with no argument binds to the calling thread's looper, so this call needs a
        // thread that has one.
        Handler().postDelayed(HideTopToastRunnable(topPromptHeaderView, this), 800)
    }

    fun setOnItemClickListener(li: OnItemClickListener<T>) {
        this.listener = li
    }

    fun removeHeaderView() {
        if (headerView != null) {
            headerView = null
            notifyDataSetChanged()
        }
    }

    fun removeFooterView() {
        if (footerView != null) {
            footerView = null
            notifyDataSetChanged()
        }
    }

    fun getHeaderView(): View? {
        return headerView!!
    }

    fun setHeaderView(headerView: View?) {
        this.headerView = headerView
        notifyDataSetChanged()
    }

    fun getFooterView(): View? {
        return footerView!!
    }

    fun setFooterView(footerView: View?) {
        this.footerView = footerView
        notifyDataSetChanged()
    }

    fun getHeaderCount(): Int {
        return if (headerView == null) 0 else 1
    }

    fun getFooterCount(): Int {
        return if (footerView == null) 0 else 1
    }

    /**
     * Prepends the items. The inserted range starts after the header: with a header and 3 new
     * items, adapter positions 1 to 3 are inserted. A null or empty list is ignored.
     */
    fun addNewDatas(newDatas: List<T>?) {
        if (newDatas != null && newDatas.size != 0) {
            datas.addAll(0, newDatas)
            notifyItemRangeInserted(0 + getHeaderCount(), newDatas.size)
            notifyItemRangeChanged(0 + getHeaderCount(), newDatas.size - 0)
        }
    }

    /**
     * Appends the items. With a header and 5 existing items, insertion starts at adapter position
     * 6.
     */
    fun addMoreDatas(newDatas: List<T>?) {
        if (newDatas != null && newDatas.size != 0) {
            val oldSize = datas.size
            datas.addAll(oldSize, newDatas)
            notifyItemRangeInserted(oldSize + getHeaderCount(), newDatas.size)
        }
    }

    fun clear() {
        datas.clear()
        notifyDataSetChanged()
    }

    /**
     * position is an index into datas. Rebinding from that point to the end refreshes the
     * realPosition captured by the click lambdas of the items that moved up.
     */
    fun removeItem(position: Int) {
        datas.removeAt(position)
        notifyItemRemoved(position + getHeaderCount())
        notifyItemRangeChanged(position + getHeaderCount(), datas.size - position)
    }

    /**
     * If model is absent, indexOf gives -1 and removeAt throws.
     */
    fun removeItem(model: T) {
        removeItem(datas.indexOf(model))
    }

    /**
     * Same rebinding reason as removeItem: the items after the insert point shift down one index.
     */
    fun addItem(position: Int, model: T) {
        datas.add(position, model)
        notifyItemInserted(position + getHeaderCount())
        notifyItemRangeChanged(position + getHeaderCount(), datas.size - position)
    }

    fun addFirstItem(model: T) {
        addItem(0, model)
    }

    fun addLastItem(model: T?) {
        if (model == null) return
        addItem(datas.size, model)
    }

    fun setItemByLocation(location: Int, model: T) {
        datas.set(location, model)
        notifyItemChanged(location + getHeaderCount())
    }

    fun setItem(oldModel: T, newModel: T) {
        setItemByLocation(datas.indexOf(oldModel), newModel)
    }

    abstract fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: T)

    abstract fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder

    fun hasHeader(): Boolean {
        return headerView != null
    }

    fun hasFooter(): Boolean {
        return footerView != null
    }

    /**
     * Example: with header, footer and 3 items, itemCount is 5. Position 0 is the header, position
     * 4 is the footer, and positions 1 to 3 are normal items.
     */
    override fun getItemViewType(position: Int): Int {
        return if (headerView != null && position == 0) {
            TYPE_HEADER
        } else if (footerView != null && position == itemCount - 1) {
            TYPE_FOOTER
        } else TYPE_NORMAL
    }

    override fun getItemCount(): Int {
        var size: Int = datas.size
        if (headerView != null) size++
        if (footerView != null) size++
        return size
    }

    /**
     * The click lambdas capture this bind's realPosition and data. They stay correct only because
     * every insert and remove rebinds the shifted range.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_HEADER) return
        if (getItemViewType(position) == TYPE_FOOTER) return
        val realPosition = getRealPosition(viewHolder)
        val data = datas[realPosition]
        onBind(viewHolder, realPosition, data)
        if (listener != null) {
            viewHolder.itemView.setOnClickListener { v: View? ->
                if (getItemViewType(position) != TYPE_HEADER && getItemViewType(position) != TYPE_FOOTER) {
                    listener?.onItemClick(realPosition, data)
                }
            }
            viewHolder.itemView.setOnLongClickListener { v: View? ->
                if (getItemViewType(position) != TYPE_HEADER && getItemViewType(position) != TYPE_FOOTER) {
                    listener?.onItemLongClick(realPosition, data)
                }
                // Returning false leaves the long press unconsumed, so a normal click handling can
                // still follow.
                false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (headerView != null && viewType == TYPE_HEADER) {
            Holder(headerView)
        } else if (footerView != null && viewType == TYPE_FOOTER) {
            Holder(footerView)
        } else onCreate(parent, viewType)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // In a grid, the header spans every column. Footers and items take one span each.
        if (layoutManager is GridLayoutManager) {
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == TYPE_HEADER) layoutManager.spanCount else 1
                }
            })
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val lp = holder.itemView.layoutParams
        // Whatever holder sits at layout position 0 is made full span. That holder is the header
        // when one is set.
        if (lp is StaggeredGridLayoutManager.LayoutParams && holder.layoutPosition == 0) {
            lp.isFullSpan = true
        }
    }

    /**
     * Example: layout position 3 with a header maps to datas index 2.
     */
    fun getRealPosition(holder: RecyclerView.ViewHolder?): Int {
        val position = holder!!.layoutPosition
        return if (headerView != null) position - 1 else position
    }

    open class Holder(itemView: View?) : RecyclerView.ViewHolder(
        itemView!!
    )

    interface OnItemClickListener<in T> {
        fun onItemClick(position: Int, data: T)
        fun onItemLongClick(position: Int, data: T)
    }
}
