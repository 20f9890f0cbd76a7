/*
 * Turns each SectionBean into a RecyclerView row inflated from item_section. The bean's n field
 * goes into the text view, and its i field, passed through toImageUrl, is loaded into the image
 * view. The base adapter supplies the inflater, the data list and the Holder type that this class
 * plugs into.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.SectionBean
import com.elritra.browser.extensions.loadImage
import com.elritra.browser.extensions.toImageUrl
import kotlinx.android.synthetic.main.item_section.view.*

/**
 * 导航块数据adapter
 */
class SectionAdapter(mContext: Context, mDatas: MutableList<SectionBean>) : CommonRecyclerAdapter<SectionBean>(mContext, mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // inflater is force-unwrapped, so it must already be set by the base adapter when a row is
        // created.
        val view = inflater!!.inflate(R.layout.item_section, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: SectionBean) {
        // Views come from synthetic properties on itemView, and any view that is null is skipped.
        viewHolder?.itemView?.apply {
            text?.text = data.n
            val imageUrl = data.i.toImageUrl()
            image?.let {
                it.loadImage(imageUrl)
            }
        }
    }

    inner class ViewHolder(view: View) : Holder(view)

}
