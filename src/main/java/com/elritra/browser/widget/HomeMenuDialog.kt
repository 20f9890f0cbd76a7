/*
 * A bottom menu dialog shown as a grid. show(url) rebuilds the items for the current page, and a
 * tap passes the item's action string to MenuClickCallback. mDatas and mActions are parallel lists
 * filled by addItem, so the tapped position picks both the item and its action. Dark mode and full
 * screen are flipped in AppSettings before the callback runs. Items that only make sense for a web
 * page are disabled on empty or asset URLs.
 */
package com.elritra.browser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import androidx.recyclerview.widget.GridLayoutManager
import com.elritra.browser.R
import com.elritra.browser.adapter.HomeMenuAdapter
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.extensions.screenHeight
import com.elritra.browser.extensions.screenWidth
import com.elritra.browser.manager.AppSettings
import kotlinx.android.synthetic.main.dialog_home_menu.*

/**
 * 底部菜单：每一项把它的 ACTION 交给 MenuClickCallback
 */
class HomeMenuDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var mMenuClickCallback: MenuClickCallback? = null
    private var mHomeMenuAdapter: HomeMenuAdapter? = null
    // Index i of mDatas and mActions describes the same menu item, so both lists must always grow
    // and clear together.
    private val mDatas = arrayListOf<MenuBean>()
    private val mActions = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_menu)
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            // The width below is the smaller screen side: 1080 × 2340 and 2340 × 1080 both give
            // 1080, so the menu keeps one width when rotated.
            val params = it.attributes
            // 宽度取屏幕宽高中的较小值，同 WebMenuDialog
            params.width = Math.min(context.screenWidth(), context.screenHeight())
            it.attributes = params
        }
        // Four columns with vertical scrolling turned off, so all eleven items show as three rows
        // inside the dialog.
        menuList.layoutManager = object : GridLayoutManager(context, 4) {
            override fun canScrollVertically(): Boolean = false
        }
        mHomeMenuAdapter = HomeMenuAdapter(context, mDatas)
        mHomeMenuAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<MenuBean> {
            override fun onItemClick(position: Int, data: MenuBean) {
                // Disabled items ignore taps and leave the dialog open.
                if (!data.enable) return
                val action = mActions[position]
                // 夜间模式、全屏是开关：先改存储的设置，BrowserActivity 再据此重建或提示
                when (action) {
                    ACTION_DARK_MODE -> AppSettings.setNightModeOn(!AppSettings.isNightModeOn())
                    ACTION_FULL_SCREEN -> AppSettings.setFullScreenModeOn(!AppSettings.isFullScreenModeOn)
                }
                // The setting is flipped before dismiss and the callback, so the callback already
                // sees the new value.
                dismiss()
                mMenuClickCallback?.onClick(action)
            }

            override fun onItemLongClick(position: Int, data: MenuBean) {
            }
        })
        menuList.adapter = mHomeMenuAdapter
        menuCancel.setOnClickListener { dismiss() }
    }

    /**
     * 当前网页（url）为主页或本地页时，只对网页有意义的项置灰
     */
    fun show(url: String) {
        // The first show runs onCreate, which creates the adapter before the items are added and
        // notifyDataSetChanged is called.
        super.show()
        val isWebPage = url.isNotEmpty() && !url.startsWith("file:///android_asset/")
        mDatas.clear()
        mActions.clear()
        addItem(ACTION_ADD_TO_BOOKMARK, R.string.menuAddBookmark, R.drawable.icon_homebookmark_add, isWebPage)
        addItem(ACTION_HISTORY, R.string.menuBookmarkHistory, R.drawable.icon_history)
        addItem(ACTION_DOWNLOADS, R.string.menuDownload, R.drawable.icon_video_download, isWebPage,
                notify = AppSettings.isDownloadNotifyShow())
        addItem(ACTION_REFRESH, R.string.menuRefresh, R.drawable.icon_web_refresh)
        addItem(ACTION_SHARE, R.string.menuShare, R.drawable.icon_video_share, isWebPage)
        addItem(ACTION_COPY_AS_LINK, R.string.copyLink, R.drawable.icon_share_copy, isWebPage)
        addItem(ACTION_OPEN_IN_BACKGROUND, R.string.openInBackground, R.drawable.icon_menu_background, isWebPage)
        addItem(ACTION_OPEN_IN_EXTERNAL, R.string.menuOpenInExternal, R.drawable.icon_menu_external, isWebPage)
        // The checked state is read again on every show, so it reflects any toggle made since the
        // last one.
        addItem(ACTION_DARK_MODE, R.string.menuDarkMode, R.drawable.icon_menu_dark, checked = AppSettings.isNightModeOn())
        addItem(ACTION_FULL_SCREEN, R.string.menuFullScreen, R.drawable.icon_video_large, checked = AppSettings.isFullScreenModeOn)
        addItem(ACTION_SETTING, R.string.menuSetting, R.drawable.icon_menu_setting)
        mHomeMenuAdapter?.notifyDataSetChanged()
    }

    private fun addItem(action: String, textId: Int, drawableResId: Int, enable: Boolean = true,
                        checked: Boolean = false, notify: Boolean = false) {
        // The action is added first and the item second. The item's position is its index in both
        // lists, so call order here sets grid order.
        mActions.add(action)
        mDatas.add(MenuBean(context.getString(textId), drawableResId, enable, checked, notify))
    }

    fun setMenuClickCallback(callback: MenuClickCallback) {
        // A later call replaces the earlier callback; with none set, taps only dismiss the menu
        // and apply the toggles.
        mMenuClickCallback = callback
    }

    interface MenuClickCallback {
        fun onClick(data: String?)
    }

    companion object {
        const val ACTION_REFRESH = "refresh"
        const val ACTION_HISTORY = "history"
        const val ACTION_SETTING = "setting"
        const val ACTION_OPEN_IN_EXTERNAL = "openInExternal"
        const val ACTION_OPEN_IN_BACKGROUND = "openInBackground"
        const val ACTION_SHARE = "share"
        const val ACTION_DOWNLOADS = "downloads"
        const val ACTION_DARK_MODE = "darkMode"
        const val ACTION_FULL_SCREEN = "fullScreen"
        const val ACTION_COPY_AS_LINK = "copyAsLink"
        const val ACTION_ADD_TO_BOOKMARK = "addToBookmark"
    }
}
