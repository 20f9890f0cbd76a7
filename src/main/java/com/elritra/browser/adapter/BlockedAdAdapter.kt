/*
 * Lists blocked-ad domains and deletes one when its delete button is tapped. The tap removes every
 * stored WebAdBean row with that domain in one transaction, then drops the row through the base
 * adapter's removeItem.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.WebAdBean
import com.elritra.browser.db.dao.WebAdBeanDao

class BlockedAdAdapter(mContext: Context, mDatas: MutableList<WebAdBean>) :
        CommonRecyclerAdapter<WebAdBean>(mContext, mDatas) {

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater!!.inflate(R.layout.item_blocked_ad, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: WebAdBean) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.domain).text = data.domain

        viewHolder.itemView.findViewById<TextView>(R.id.delete).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // The session is forced non-null, so a missing session throws here instead of
                // skipping the delete.
                val session = DBManager.getDaoSession()!!
                // The query matches by domain, not by the bound bean, so duplicate entries for one
                // domain are all deleted at once.
                val list = session.webAdBeanDao.queryBuilder()
                        .where(WebAdBeanDao.Properties.Domain.eq(data.domain)).list()
                session.webAdBeanDao.deleteInTx(list)
                removeItem(realPosition)
            }
        })
    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view) {

    }
}
