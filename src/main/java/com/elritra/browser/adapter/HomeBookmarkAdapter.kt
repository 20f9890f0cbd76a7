/*
 * Shows home-screen bookmark tiles in a RecyclerView, lets them be dragged or dismissed through
 * the ItemTouchHelperAdapter callbacks, and has an edit mode that shows delete buttons. A bean
 * whose userWebID is "add" is the plus tile: setEditMode removes it when editing starts and
 * appends one when editing ends. A delete click removes the bean from the database and the list,
 * then reports it to the DataOperateListener.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.HomeBookmarkBean
import com.elritra.browser.extensions.getImageUrl
import com.elritra.browser.extensions.loadImage
import com.elritra.browser.widget.recyclerviewdraghelper.ItemTouchHelperAdapter
import com.elritra.browser.widget.recyclerviewdraghelper.ItemTouchHelperViewHolder
import java.util.Collections

class HomeBookmarkAdapter(mContext :Context,mDatas :MutableList<HomeBookmarkBean>):CommonRecyclerAdapter<HomeBookmarkBean>(mContext,mDatas), ItemTouchHelperAdapter {

    /**
     * Kept so onBind can read the plus tile's label string.
     */
    private val mContext  = mContext
    private var editMode = false
    override fun onItemDismiss(position: Int) {
        removeItem(position)
    }

    /**
     * Moves one item by swapping neighbours step by step, so every item between the two positions
     * shifts by one. For 1 to 3 it swaps (1,2) then (2,3); for 4 to 2 it swaps (4,3) then (3,2).
     * Equal positions swap nothing but still notify a move, and the drag is always accepted.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition-1) {
                Collections.swap(datas, i, i + 1)
            }

        } else if (fromPosition >= toPosition+1) {
            // Walks down from fromPosition and stops after the swap that pairs toPosition+1 with
            // toPosition.
            var i = fromPosition
            while (true) {
                Collections.swap(datas, i, i - 1)
                if (i == toPosition+1) {break}
                i--
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    private var dataOperateListener : DataOperateListener? = null
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater!!.inflate(R.layout.item_homebookmark,parent,false))
    }

    override fun onBind(
        viewHolder: RecyclerView.ViewHolder?,
        realPosition: Int,
        data: HomeBookmarkBean
    ) {
        // The plus tile sets every view itself and hides the title and the delete button, so a
        // recycled holder shows nothing from a bookmark.
        if (data.userWebID == "add") {
            viewHolder?.itemView?.findViewById<TextView>(R.id.text)?.setText(mContext.getString(R.string.add))
            viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.icon_homebookmark_add)
            viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.setText("")
            viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.visibility = View.GONE
            viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
        } else {

            viewHolder?.itemView?.findViewById<TextView>(R.id.text)?.text = data.serverName
            // Only tiles whose from is 1 or 2 try an image; if building the URL or loading throws,
            // the name is shown as title text instead.
            if (listOf(1,2).contains(data.from)) {
                try {
                    val url = data.serverImage.getImageUrl()
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.loadImage(url)
                    viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.text = ""
                    viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.visibility = View.GONE
                } catch (e :Exception) {
                    viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.visibility = View.VISIBLE
                    viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.text = data.serverName
                }
            } else {
                viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.visibility = View.VISIBLE
                viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.text = data.serverName
            }
            // The listener captures this bind's data, so a click deletes that bean from the
            // database, then from the adapter list, then reports it.
            viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.setOnClickListener {
                val dao = DBManager.getDaoSession()!!
                dao.homeBookmarkBeanDao.delete(data)
                this.removeItem(data)
                this.dataOperateListener?.onDeleteData(data)
            }
            // The delete button shows only in edit mode for a nonzero editState; every other case
            // hides it, which also resets recycled holders.
            if (editMode) {
                if (data.editState != 0) {
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.VISIBLE
                } else {
                    viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
                }
            } else {
                viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
            }
        }
    }

    /**
     * Ends with notifyDataSetChanged so every row rebinds with the new delete visibility. filter
     * returns a new list, so removing inside forEach does not touch the list being walked; a plus
     * tile is appended only when none exists, so repeated calls keep at most one.
     */
    fun setEditMode(editMode :Boolean) {
        this.editMode = editMode
        if (this.editMode) {
            //编辑模式去除+号
            datas.filter {
                it.userWebID == "add"
            }.forEach {
                this.removeItem(it)
            }
        } else {
            //非编辑模式添加+号
            val ls = datas.filter { it.userWebID == "add" }
            if (ls.isEmpty()) {
                val bookmark = HomeBookmarkBean()
                bookmark.userWebID = "add"
                addLastItem(bookmark)
            }
        }
        notifyDataSetChanged()
    }

    fun isEditMode(): Boolean {
        return editMode
    }

    fun sort() {
        // Orders datas ascending by sortingNum in place without notifying the RecyclerView.
        Collections.sort(datas) { p0, p1 -> p0.sortingNum - p1.sortingNum }
    }

    fun setDataOperateListener(listener :HomeBookmarkAdapter.DataOperateListener) {
        dataOperateListener = listener
    }

    interface DataOperateListener {
        fun onDeleteData(data :HomeBookmarkBean);
    }

    inner class ViewHolder :CommonRecyclerAdapter.Holder,ItemTouchHelperViewHolder {

        private val view :View

        constructor(view: View): super(view) {
            this.view = view
        }

        override fun onItemSelected() {

        }

        override fun onItemClear() {
        }

    }
}
