/*
 * Binds each MenuBean to a home menu cell: its text and icon, their enabled and pressed states,
 * and a red dot. Enabled follows the bean's enable flag and pressed follows checked, set on both
 * the label and the icon so the two stay in step. The holder adds nothing to the base holder, so
 * every view is looked up by id on each bind.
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
import com.elritra.browser.widget.MenuBean

class HomeMenuAdapter(mContext :Context,mDatas :MutableList<MenuBean>):CommonRecyclerAdapter<MenuBean>(mContext,mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater!!.inflate(R.layout.item_home_menu,parent,false))
    }

    override fun onBind(
            viewHolder: RecyclerView.ViewHolder?,
            realPosition: Int,
            data: MenuBean
    ) {
        viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)?.setText(data.text)
        viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)?.isEnabled = data.enable
        viewHolder?.itemView?.findViewById<TextView>(R.id.menuText)?.isPressed = data.checked

        viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)?.setImageResource(data.drawableResId)
        viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)?.isEnabled = data.enable
        viewHolder?.itemView?.findViewById<ImageView>(R.id.menuImage)?.isPressed = data.checked

        // Set to GONE rather than left alone, so a recycled cell drops a dot shown for an earlier
        // item.
        viewHolder?.itemView?.findViewById<ImageView>(R.id.redDot)?.visibility = if (data.notify) View.VISIBLE else View.GONE
    }



    inner class ViewHolder : CommonRecyclerAdapter.Holder {

        constructor(view: View) : super(view)

    }

}
