/*
 * Builds a bottom-anchored share sheet for one ShareBean. onCreate stretches the window to the
 * screen width, pairs each drawable with the label at the same index to make the grid items, and
 * shows them in a four-column grid that does not scroll. A tap is routed by its grid position.
 * Positions 0 to 2 pass the bean's title, content, url and thumb to ShareManager.share, each with
 * its own SHARE_MEDIA target. Position 3 copies the url and shows a toast, and every branch then
 * dismisses the sheet.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity

import androidx.recyclerview.widget.GridLayoutManager

import com.umeng.socialize.bean.SHARE_MEDIA
import com.elritra.browser.R
import com.elritra.browser.adapter.ShareBoardAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.screenWidth
import com.elritra.browser.extensions.toast
import com.elritra.browser.manager.ShareManager

import kotlinx.android.synthetic.main.dialog_share.*

class ShareDialog(val context: Activity, val shareBean : ShareBean) : Dialog(context, R.style.commonDialog) {

    // Kept as a field so the click listener can be attached after the adapter is given to the
    // list.
    private var mShareBoardAdapter: ShareBoardAdapter? = null
    private val mDatas = arrayListOf<ShareBoardBean>()

    //私有常量
    private val drawableResIds = intArrayOf(
            R.drawable.icon_share_wx, R.drawable.icon_share_wx_circle,
            R.drawable.icon_share_qq, R.drawable.icon_share_copy
    )
    // Must line up index for index with drawableResIds and be at least as long, because mapIndexed
    // reads textIds[index] for each drawable. The shared order also fixes which position means
    // which target in onItemClick.
    private val textIds = arrayOf(
            R.string.weChatFriend, R.string.friendCircle, R.string.qq, R.string.copyLink
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            val params = it.attributes
            params.width = context.screenWidth()
            // Assigning the attributes back is what makes the window apply the new width; changing
            // params alone has no effect.
            it.attributes = params
        }

        //初始化列表
        val beans = drawableResIds.mapIndexed { index,resId ->
            ShareBoardBean(resId, context.resources.getString(textIds[index]))
        }
        mDatas.addAll(beans)

        // Four columns for four items puts every entry in one row, so vertical scrolling is turned
        // off.
        val gridLayoutManager = object : GridLayoutManager(context, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        shareList.layoutManager = gridLayoutManager
        // The 10dp spacing is converted to pixels for the decoration.
        shareList.addItemDecoration(DefaultItemDecoration(context.dp2px(10f)))

        mShareBoardAdapter = ShareBoardAdapter(context, mDatas)
        shareList.adapter = mShareBoardAdapter
        mShareBoardAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<ShareBoardBean> {
            override fun onItemClick(position: Int, data: ShareBoardBean) {
                // Position is the index into mDatas, which follows the drawableResIds order, so
                // reordering the arrays changes what each tap does.
                when(position){
                    0 ->{//微信好友
                        ShareManager.share(context,SHARE_MEDIA.WEIXIN,shareBean.title,shareBean.content,shareBean.shareUrl,shareBean.thumb)
                        dismiss()
                    }
                    1 ->{//微信朋友圈
                        ShareManager.share(context,SHARE_MEDIA.WEIXIN_CIRCLE,shareBean.title,shareBean.content,shareBean.shareUrl,shareBean.thumb)
                        dismiss()
                    }
                    2 ->{//QQ好友
                        ShareManager.share(context,SHARE_MEDIA.QQ,shareBean.title,shareBean.content,shareBean.shareUrl,shareBean.thumb)
                        dismiss()
                    }
                    3 ->{//复制到剪贴板
                        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Only the share url is copied. The "fingerCopyLink" string is the clip's
                        // label, not its content.
                        clipboardManager.primaryClip = ClipData.newPlainText("fingerCopyLink",shareBean.shareUrl)
                        context.toast(R.string.copyToClipboardFinished)
                        dismiss()
                    }
                }
            }

            // Long presses are ignored.
            override fun onItemLongClick(position: Int, data: ShareBoardBean) {

            }
        })

        shareBoardCancel.setOnClickListener {
            dismiss()
        }
    }

}
