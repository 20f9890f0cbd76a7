/*
 * Shows recommended websites as rows of name and logo, built on CommonRecyclerAdapter.
 * getItemCount limits how many rows appear, onCreate inflates a single layout for every row, and
 * onBind fills each row from its WebsiteBean.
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
import com.elritra.browser.db.bean.WebsiteBean
import com.elritra.browser.extensions.loadImage

/**
 * 推荐网站适配器
 *
 */
class RecommendWebsiteAdapter(mContext: Context, mDatas: MutableList<WebsiteBean>) :
    CommonRecyclerAdapter<WebsiteBean>(mContext, mDatas) {

    /**
     * At most 15 sites are shown; with 20 items the list reports 15, with 8 it reports 8.
     */
    override fun getItemCount() = if (datas.size <= 15) datas.size else 15

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_recommend_website, parent, false)
        return ViewHolder(view)
    }

    /**
     * Safe calls skip the update when the holder or a view id is missing, rather than failing.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: WebsiteBean) {
        val name = data.webName
        viewHolder?.itemView?.findViewById<TextView>(R.id.text)?.text = name
        viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.let {
            it.loadImage(data.logo)
        }
    }

    inner class ViewHolder(view: View) : Holder(view)
}
