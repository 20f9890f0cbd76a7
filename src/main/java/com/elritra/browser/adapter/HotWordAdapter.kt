/*
 * Binds HotWordBean items to RecyclerView rows built from item_hot_word, writing each bean's word
 * into the row's hotWordText view. It relies on the inflater from CommonRecyclerAdapter, which
 * must be non-null by the time rows are created.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.HotWordBean

/**
 * 首页热词适配器；点击由宿主的 OnItemClickListener 打开 url
 */
class HotWordAdapter(mContext: Context, mDatas: MutableList<HotWordBean>) : CommonRecyclerAdapter<HotWordBean>(mContext, mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = inflater!!.inflate(R.layout.item_hot_word, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: HotWordBean) {
        viewHolder?.itemView?.findViewById<TextView>(R.id.hotWordText)?.text = data.word
    }

    inner class ViewHolder(view: View) : Holder(view)
}
