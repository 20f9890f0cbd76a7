/*
 * Shows saved bookmarks with title, URL and favicon, and supports a multi-select edit mode.
 * Outside edit mode, taps and long presses go to OperateCallback. Inside it, taps toggle a row in
 * checkedList, and each selection change reports the count and an all-checked flag through
 * onCheck. The host switches modes with setEditMode, selects with checkAll or unCheckAll, and
 * calls deleteChecked. deleteChecked hands the selection to onDelete and leaves removing rows from
 * the data to the callback.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.extensions.loadImageWithDefault

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class BookmarkAdapter(mContext: Context, mDatas: MutableList<BookmarkBean>) :
        CommonRecyclerAdapter<BookmarkBean>(mContext, mDatas) {

    /**
     * Every use goes through ?., so events raised before setOperateCallback is called are dropped.
     */
    private var callback: OperateCallback? = null
    private var editMode = false

    /**
     * Holds the bookmarks selected in edit mode; contains and remove rely on BookmarkBean
     * equality.
     */
    private var checkedList: MutableList<BookmarkBean>

    init {
        checkedList = ArrayList()
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_web_url, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: BookmarkBean) {
        // Set title
        viewHolder?.itemView?.findViewById<TextView>(R.id.titleView)?.let { titleView ->
            titleView.text = data.title.let {
                // An empty title falls back to the URL, so the title line is not left blank.
                if (it.isEmpty()) {
                    data.url
                } else {
                    data.title
                }
            }
        }

        // Set url
        viewHolder?.itemView?.findViewById<TextView>(R.id.urlView)?.let { it.text = data.url}

        // Show favicon
        viewHolder?.itemView?.findViewById<ImageView>(R.id.faviconView)?.let {
            it.loadImageWithDefault(data.faviconUrl, R.drawable.icon_webpage, false)
        }

        // Set checkbox selection status
        if (checkedList.contains(data)) {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.let {
                it.setImageResource(R.drawable.icon_cb_checked)
            }
        } else {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.let {
                it.setImageResource(R.drawable.icon_cb_uncheck)
            }
        }

        // Show or hide checkbox
        if (editMode) {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.let {
                it.visibility = View.GONE
            }
            // Rows rebound after leaving edit mode lose their check here, and no onCheck report is
            // sent for it.
            if (checkedList.contains(data)) {
                checkedList.remove(data)
            }
        }

        // Click item
        viewHolder?.itemView?.findViewById<RelativeLayout>(R.id.itemBox)?.let {
            it.setOnClickListener {
                if (isEditMode()) {
                    if (checkedList.contains(data)) {
                        checkedList.remove(data)
                    } else {
                        checkedList.add(data)
                    }
                    callback?.onCheck(checkedList.size, isCheckAll())
                    // Only this row is redrawn, whereas the checkbox click below refreshes the
                    // whole list.
                    notifyItemChanged(realPosition)
                } else {
                    callback?.onItemClick(data)
                }
            }
        }

        // Long press
        viewHolder?.itemView?.findViewById<RelativeLayout>(R.id.itemBox)?.let {
            it.setOnLongClickListener {
                if (!isEditMode()) {
                    callback?.onItemLongClick(realPosition, data)
                }
                // Outside edit mode the long press is consumed, so no click opens the bookmark on
                // release; in edit mode the click on release still checks the row.
                !isEditMode()
            }
        }

        // Click checkbox
        viewHolder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.let {
            it.setOnClickListener {
                if (checkedList.contains(data)) {
                    checkedList.remove(data)
                } else {
                    checkedList.add(data)
                }
                callback?.onCheck(checkedList.size, isCheckAll())
                notifyDataSetChanged()
            }
        }
    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)

    fun sort() {
        /**
         * Sorts the adapter's data in place without notifying, so nothing is redrawn until the
         * caller refreshes the list.
         */
        Collections.sort(datas, SaveDateComparator.bySaveDate)
    }

    fun setEditMode(editMode: Boolean) {
        // The early return stops onQuiteEditMode from firing again when edit mode is already off.
        if (this.editMode == editMode) {
            return
        }
        this.editMode = editMode
        notifyDataSetChanged()
        if (!editMode) {
            callback?.onQuiteEditMode()
        }
    }

    fun checkAll() {
        checkedList.clear()
        checkedList.addAll(datas)
        callback?.onCheck(checkedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    fun unCheckAll() {
        checkedList.clear()
        callback?.onCheck(checkedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * Compares sizes only, so with no bookmarks it is true; checkAll on an empty list reports
     * onCheck(0, true).
     */
    private fun isCheckAll(): Boolean {
        return datas.size == checkedList.size
    }

    fun deleteChecked() {
        // onDelete receives the live checkedList, which is cleared on the next line, so the
        // callback must copy or consume it before returning.
        callback?.onDelete(checkedList)
        checkedList.clear()
        callback?.onCheck(checkedList.size, isCheckAll())
        // datas can only be empty here if onDelete removed the rows from the adapter's data; edit
        // mode then ends once the last bookmark is gone.
        if (datas.size == 0) {
            setEditMode(false)
        }
    }

    private fun isEditMode(): Boolean {
        return editMode
    }

    fun setOperateCallback(callback: OperateCallback) {
        this.callback = callback
    }

    private class SaveDateComparator : Comparator<BookmarkBean> {

        // Newest saved first
        override fun compare(first: BookmarkBean?, second: BookmarkBean?): Int {
            // Each saveDate must match this pattern: a non-matching string makes parse throw and
            // aborts the sort, and a null bean throws at the !!.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS")
            val secondDate = simpleDateFormat.parse(second!!.saveDate)
            val firstDate = simpleDateFormat.parse(first!!.saveDate)
            // Swapping the operands gives descending order, so a bookmark saved at 10:00 sorts
            // before one saved at 09:00.
            return secondDate.time.compareTo(firstDate.time)
        }

        companion object {
            val bySaveDate: Comparator<BookmarkBean> = SaveDateComparator()
        }
    }

    interface OperateCallback {
        fun onCheck(checkedCount: Int, isAll: Boolean)
        fun onItemClick(data: BookmarkBean)
        fun onItemLongClick(position: Int, data: BookmarkBean)
        fun onQuiteEditMode()
        fun onDelete(dataList: MutableList<BookmarkBean>)
    }
}
