/*
 * Shows share targets as RecyclerView rows inflated from item_share. Each row's icon comes from
 * the bean's drawable resource id and its label from its text. The data list and Holder type come
 * from the base adapter.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.widget.ShareBoardBean
import kotlinx.android.synthetic.main.item_share.view.*

/**
 * 分享弹窗导航图标适配器
 */
class ShareBoardAdapter(mContext: Context, mDatas: MutableList<ShareBoardBean>) : CommonRecyclerAdapter<ShareBoardBean>(mContext, mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_share, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: ShareBoardBean) {
        viewHolder?.itemView?.apply {
            // The icon is a local drawable resource, so it is set directly with no image loading.
            shareToIcon?.setImageResource(data.drawableResId)
            shareToText?.text = data.text
        }
    }

    inner class ViewHolder(view: View) : Holder(view)

}
