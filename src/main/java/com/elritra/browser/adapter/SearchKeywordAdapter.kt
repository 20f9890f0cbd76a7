/*
 * Shows keyword strings in rows built from item_search_keyword. Each bind sets the row text and
 * gives the fillKeyword view a click handler. That handler passes the row's keyword to the
 * listener registered with setOnKeywordClickListener. With no listener registered, those clicks do
 * nothing.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import kotlinx.android.synthetic.main.item_search_keyword.view.*

/**
 * 搜索历史和搜索建议的关键词列表；点击行由 OnItemClickListener 处理，点击箭头把关键词填入输入框
 */
class SearchKeywordAdapter(mContext: Context, mDatas: MutableList<String>) : CommonRecyclerAdapter<String>(mContext, mDatas) {

    private var keywordClickListener: KeywordClickListener? = null

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_search_keyword, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: String) {
        viewHolder?.itemView?.apply {
            keywordText.text = data
            // The handler is replaced on every bind, so a recycled row reports the keyword it
            // currently shows rather than an earlier one.
            fillKeyword.setOnClickListener { keywordClickListener?.onKeywordClick(data) }
        }
    }

    fun setOnKeywordClickListener(listener: KeywordClickListener) {
        keywordClickListener = listener
    }

    interface KeywordClickListener {
        fun onKeywordClick(key: String)
    }

    inner class ViewHolder(view: View) : Holder(view)
}
