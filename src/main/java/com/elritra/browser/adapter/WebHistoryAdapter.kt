/*
 * Lists browsing history rows and adds an edit mode in which rows can be ticked for deletion.
 * checkedList holds the ticked beans and is shared by the click handlers, checkAll, unCheckAll and
 * deleteChecked. Each of them reports the count and an all-ticked flag through OperateCallback and
 * redraws every row. deleteChecked leaves removal from the data to onDelete, then ends edit mode
 * only if datas is already empty.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.extensions.loadImageWithDefault
import kotlinx.android.synthetic.main.item_web_url.view.*
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * 浏览历史列表adapter
 */
class WebHistoryAdapter(mContext: Context, mDatas: MutableList<WebHistoryBean>) : CommonRecyclerAdapter<WebHistoryBean>(mContext, mDatas) {

    //编辑模式
    private var editMode = false
    //顶部条需要的回调
    private var callback: OperateCallback? = null
    //已经被选中的list
    private var checkedList = mutableListOf<WebHistoryBean>()

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_web_url, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: WebHistoryBean) {
        viewHolder?.itemView?.apply {
            // Starts empty, so if decoding throws, the row shows the URL instead of a title.
            var title: String? = ""
            try {
                title = URLDecoder.decode(data.title, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            titleView?.text = if (title!!.isNotEmpty()) title else data.url
            urlView?.text = data.url
            faviconView?.let {
                it.loadImageWithDefault(data.faviconUrl, R.drawable.icon_webpage, false)
            }
            checkImage.let {
                if (checkedList.contains(data)) it?.setImageResource(R.drawable.icon_cb_checked)
                else it?.setImageResource(R.drawable.icon_cb_uncheck)

                // Outside edit mode the checkbox is hidden, and any row bound then loses its tick.
                if (editMode) it?.visibility = View.VISIBLE
                else {
                    it?.visibility = View.GONE //如果还有这条数据，则从勾选列表移除
                    if (checkedList.contains(data)) checkedList.remove(data)
                }
            }

            // In edit mode a tap toggles the tick, reports the new count and redraws. Otherwise
            // the entry is passed to onItemClick.
            itemBox?.setOnClickListener {
                if (isEditMode()) {
                    if (checkedList.contains(data)) checkedList.remove(data)
                    else checkedList.add(data)
                    callback?.onCheck(checkedList.size, isCheckAll())
                    notifyDataSetChanged()
                } else {
                    callback?.onItemClick(data)
                }
            }

            // The checkbox toggles in any mode, but it is only visible in edit mode.
            checkImage?.setOnClickListener {
                if (checkedList.contains(data)) checkedList.remove(data)
                else checkedList.add(data)
                callback?.onCheck(checkedList.size, isCheckAll())
                notifyDataSetChanged()
            }
        }
    }

    /**
     * 设置编辑模式，退出时通知回调
     */
    fun setEditMode(editMode: Boolean) {
        // Calling with the current value does nothing, so onQuiteEditMode fires only on a real
        // switch out of edit mode.
        if (this.editMode == editMode) return
        this.editMode = editMode
        notifyDataSetChanged()
        if (!editMode) callback?.onQuiteEditMode()
    }

    /**
     * 全选并通知顶部当前状态栏修改文案
     */
    fun checkAll() {
        checkedList.clear()
        // Copies every bean, so isAll is then true; for example, 5 rows give count 5 and isAll
        // true.
        checkedList.addAll(datas)
        callback?.onCheck(checkedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * 每次全不选都调用顶部条
     */
    fun unCheckAll() {
        checkedList.clear()
        callback?.onCheck(checkedList.size, isCheckAll())
        notifyDataSetChanged()
    }

    /**
     * 直接查询list里面的对比获取
     */
    private fun isCheckAll() = datas.size == checkedList.size

    /**
     * 选中要进行删除时调用的方法，回调出去，并且清空选中列表
     */
    fun deleteChecked() {
        // The callback receives the live checkedList, which is cleared as soon as it returns, so a
        // kept reference will be empty.
        callback?.onDelete(checkedList)
        checkedList.clear()
        // After clearing, isAll is true only when datas is empty too, as in 0 rows and 0 ticks.
        callback?.onCheck(checkedList.size, isCheckAll())
        if (datas.size == 0) {
            setEditMode(false)
        }
    }

    private fun isEditMode() = editMode

    /**
     * 每次通知顶部条选中条目的数量
     */
    interface OperateCallback {
        /**
         * isAll is true when the ticked count equals the row count.
         */
        fun onCheck(checkedCount: Int, isAll: Boolean)
        fun onQuiteEditMode()
        fun onDelete(dataList: MutableList<WebHistoryBean>)
        fun onItemClick(data: WebHistoryBean)
    }

    fun setOperateCallback(callback: OperateCallback) {
        this.callback = callback
    }

    inner class ViewHolder(view: View) : Holder(view)

}
