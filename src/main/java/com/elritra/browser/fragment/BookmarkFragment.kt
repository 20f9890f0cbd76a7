/*
 * Shows the locally stored bookmarks in a list and lets the user open one, edit it, delete it or
 * open it in the background, sending each edit or delete to the server. onViewCreated builds the
 * adapter on the shared bookmarkBeanList and wires its callbacks, then initData fills it from the
 * database with the newest SaveDate first. Deletes and edits are written through the DAO first,
 * then tagged with an action and posted as JSON through the presenter, but only when AppSettings
 * holds user data. The host activity switches edit mode through setEditMode and asks canEditable
 * whether the list has rows, while this fragment calls back its checkEditable and quitEditMode.
 * The edit screen is started for a result, and its reply is applied in onActivityResult.
 */
package com.elritra.browser.fragment

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.analytics.HitBuilders
import com.elritra.browser.R
import com.elritra.browser.activity.BookmarkAndWebHistoryActivity
import com.elritra.browser.activity.EditWebsiteActivity
import com.elritra.browser.adapter.BookmarkAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.dao.BookmarkBeanDao
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ConfigManager
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.presenter.BrowserDataOperateContract
import com.elritra.browser.presenter.BrowserDataOperatePresenter
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.OpenInBackgroundEvent
import com.elritra.browser.extensions.*
import kotlinx.android.synthetic.main.fragment_bookmark.*
import okhttp3.MediaType
import okhttp3.RequestBody

class BookmarkFragment : Fragment(), View.OnClickListener, BrowserDataOperateContract.View {

    /**
     * The presenter's progress and result callbacks are left empty, so the local database change
     * stands whatever the server answers.
     */
    override fun operateBrowserDataStart() {
    }

    override fun operateBrowserDataSuccess() {

    }

    override fun operateBrowserDataFail(status: String, msg: String) {

    }

    /**
     * Actions of the long-press popup; showEditMenu calls one of them and then dismisses the
     * popup.
     */
    interface EditMenuClickListener {
        fun onDeleteClick()
        fun onEditClick()
        fun onOpenInBackgroundClick()
    }

    /**
     * Request code used both to start EditWebsiteActivity and to recognise its reply in
     * onActivityResult.
     */
    private val reqEditWebsite = 0x1001
    private var adapter: BookmarkAdapter? = null
    private var presenter: BrowserDataOperatePresenter? = null
    private var rootView: View? = null
    private var menuPopup: PopupWindow? = null
    private var menuPopupContentView: View? = null
    /**
     * List handed to BookmarkAdapter at construction; initData never reassigns it and refills the
     * adapter through clear and addMoreDatas, and its local list of the same name shadows this
     * field.
     */
    private var bookmarkBeanList: MutableList<BookmarkBean> = mutableListOf()

    companion object {
        fun newInstance(): BookmarkFragment {
            return BookmarkFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view recreation, and it is detached from any old parent
        // before being returned, because Android throws when a view that already has a parent is
        // added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bookmark, null)
        }
        (rootView!!.parent as? ViewGroup)?.removeView(rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = BrowserDataOperatePresenter(this)

        checkAll.setOnClickListener(this)
        delete.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(context)
        commonList.layoutManager = layoutManager
        commonList.isNestedScrollingEnabled = true
        // With no context the adapter stays null, and every later adapter?. call is then skipped.
        adapter = context?.run { BookmarkAdapter(this, bookmarkBeanList) }
        commonList.adapter = adapter

        adapter?.setOperateCallback(object : BookmarkAdapter.OperateCallback {
            override fun onItemClick(data: BookmarkBean) {
                // The bookmark's url goes back to the calling activity as a RESULT_OK result, the
                // activity finishes, and an analytics event is sent with the url as its label.
                val intent = Intent()
                intent.putExtra("url", data.url)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish();
                FingerApp.getTracker()?.send(
                        HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.ga_category_collection))
                                .setAction(getString(R.string.ga_event_collection_click))
                                .setLabel(data.url.toString())
                                .build())
            }

            override fun onItemLongClick(position: Int, data: BookmarkBean) {

                // Returns null when the row is not laid out, and in that case no menu is shown.
                var vh = commonList.findViewHolderForAdapterPosition(position)

                if (vh != null) {
                    showEditMenu(vh.itemView, object : EditMenuClickListener {

                        override fun onEditClick() {
                            val bundle = Bundle()
                            // Only the id is passed; the edited name and url come back as extras
                            // in onActivityResult.
                            bundle.putLong("id", data.id)

                            val intent = Intent(context, EditWebsiteActivity::class.java)
                            intent.putExtras(bundle);
                            startActivityForResult(intent, reqEditWebsite)
                        }

                        override fun onDeleteClick() {
                            deleteBookmark(listOf(data))
                        }

                        override fun onOpenInBackgroundClick() {
                            // Posts the url on RxBus for another part of the app to open, while
                            // this screen stays open.
                            RxBus.postEvent(OpenInBackgroundEvent(data.url))
                        }

                    })
                }

            }

            override fun onCheck(checkedCount: Int, isAll: Boolean) {
                // For example, 3 checked rows enable delete and label it "Delete(3)", while 0
                // disables it.
                if (checkedCount > 0) {
                    delete.isEnabled = true
                    delete.text = getString(R.string.delete) +
                            "(" + checkedCount + ")"
                    delete.setTextColor(Color.parseColor("#ff4747"))
                } else {
                    delete.isEnabled = false
                    delete.text = getString(R.string.delete)
                    delete.setTextColor(Color.parseColor("#d8d8d8"))
                }
                if (isAll) {
                    checkAll.text = getString(R.string.cancelCheckAll)
                    checkAll.tag = "cancelCheckAll"
                } else {
                    checkAll.text = getString(R.string.checkAll)
                    checkAll.tag = "checkAll"
                }
            }

            override fun onQuiteEditMode() {
                (activity as? BookmarkAndWebHistoryActivity)?.quitEditMode()
            }

            // toList copies the list but not the items, so the adapter clearing its checked list
            // does not change what is deleted.
            override fun onDelete(dataList: MutableList<BookmarkBean>) {
                deleteBookmark(dataList.toList());
            }
        })

        initData()
    }

    /**
     * Each bookmark is removed from the database and from the adapter, then marked "del", and the
     * list is wrapped in CloudData with two empty lists for upload. The editability check and the
     * empty view are refreshed whether or not an upload was sent.
     */
    private fun deleteBookmark(dataList: List<BookmarkBean>) {
        val daoSession = DBManager.getDaoSession()!!
        val bookmarkBeanDao = daoSession.bookmarkBeanDao
        for (data in dataList) {
            bookmarkBeanDao.delete(data)
            adapter?.removeItem(data)
            data.action = "del"
        }

        val cloudData: CloudData = CloudData(dataList, ArrayList(), ArrayList())
        val userData = AppSettings.getUserData()
        if (userData != null) {
            // Seconds since the epoch; the same value feeds both the token source string and the
            // ts parameter.
            val timeStamp = System.currentTimeMillis() / 1000
            // Source string of the request token
            val chars = userData.getUid() + "&" + userData.getPlatform() + "&" + timeStamp + "&YOUR_SIGN_SALT"
            val pkg = FingerApp.instance.packageName
            val version = FingerApp.instance.getAppVersionName()
            val qid = ConfigManager.DeviceIdUtils.getDeviceId(FingerApp.instance)
            val signed = chars.getEncryptedString()
            val url = "https://api.bookmarks.example/browser/dataoperate/index.html?token=$signed&snsid=${userData.getUid()}&pt=${userData.getPlatform()}&ts=$timeStamp&package=$pkg&v=$version&qid=$qid"
            val MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")
            // Throws if GsonProvider.gson has not been set.
            val requestBody = RequestBody.create(MEDIA_TYPE, GsonProvider.gson!!.toJson(cloudData))
            presenter?.operateBrowserData(url, requestBody)
        }

        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
        commonList.dealEmptyView(
                R.drawable.icon_file,
                getString(R.string.noBookmarkPrompt))
    }

    /**
     * Same upload path as deleteBookmark but with the "update" action; it leaves the adapter and
     * the empty view alone, because the caller has already changed the rows and refreshed the
     * adapter.
     */
    private fun updateBookmark(dataList: List<BookmarkBean>) {
        val daoSession = DBManager.getDaoSession()!!
        val bookmarkBeanDao = daoSession.bookmarkBeanDao
        for (data in dataList) {
            bookmarkBeanDao.update(data);
            data.action = "update"
        }
        val cloudData: CloudData = CloudData(dataList, ArrayList(), ArrayList())
        val userData = AppSettings.getUserData()
        if (userData != null) {
            val timeStamp = System.currentTimeMillis() / 1000
            // Source string of the request token
            val chars = userData.getUid() + "&" + userData.getPlatform() + "&" + timeStamp + "&YOUR_SIGN_SALT"
            val pkg = FingerApp.instance.packageName
            val version = FingerApp.instance.getAppVersionName()
            val qid = ConfigManager.DeviceIdUtils.getDeviceId(FingerApp.instance)
            val signed = chars.getEncryptedString()
            val url = "https://api.bookmarks.example/browser/dataoperate/index.html?token=$signed&snsid=${userData.getUid()}&pt=${userData.getPlatform()}&ts=$timeStamp&package=$pkg&v=$version&qid=$qid"
            val MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(MEDIA_TYPE, GsonProvider.gson!!.toJson(cloudData))
            presenter?.operateBrowserData(url, requestBody)
        }
    }

    fun refreshData() {
        initData()
    }

    /**
     * Reloads every bookmark from the database, newest SaveDate first, replaces the adapter's
     * rows, then refreshes the empty view and the activity's edit state. Runs once the view is
     * created and again on each refreshData call.
     */
    private fun initData() {
        val daoSession = DBManager.getDaoSession()!!
        val bookmarkBeanDao = daoSession.bookmarkBeanDao
        val bookmarkBeanList = bookmarkBeanDao.queryBuilder().orderDesc(BookmarkBeanDao.Properties.SaveDate).build().list()

        adapter?.clear()
        adapter?.addMoreDatas(bookmarkBeanList)

        commonList.dealEmptyView(
                R.drawable.icon_file,
                getString(R.string.noBookmarkPrompt))
        (activity as? BookmarkAndWebHistoryActivity)?.checkEditable()
    }

    /**
     * Entering edit mode clears any checks before the operation bar slides in over 200 ms. The bar
     * becomes visible when the show animation starts and is set to GONE only when the hide
     * animation ends, so it stays on screen while it moves.
     */
    fun setEditMode(editMode: Boolean) {
        adapter?.setEditMode(editMode)
        if (editMode) {
            adapter?.unCheckAll()
            operateBox?.let {
                it.showViewOnYWithAnim(200, object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        operateBox.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                })
            }
        } else {
            operateBox?.let {
                it.hideViewOnYWithAnim(200, object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        operateBox.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                })
            }
        }
    }

    /**
     * True only when the adapter exists and holds at least one bookmark.
     */
    fun canEditable(): Boolean {
        if (adapter == null) return false
        val datas = adapter!!.datas
        if (datas.size > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * The popup, 100 by 160 dp, is created once and reused. Its background drawable, focusable and
     * outside-touchable settings let a touch outside the popup dismiss it.
     */
    fun showEditMenu(targetView: View?, editMenuClickListener: EditMenuClickListener) {
        if (menuPopup == null) {
            menuPopupContentView = activity?.run { layoutInflater.inflate(R.layout.popup_bookmark_menu, null) }
            context?.run {
                menuPopup = PopupWindow(menuPopupContentView, dp2px(100f), dp2px(160f))
                menuPopup!!.setBackgroundDrawable(ColorDrawable())
                menuPopup!!.isFocusable = true
                menuPopup!!.isOutsideTouchable = true
                menuPopup!!.update()
            }

        }

        // Listeners are rebound on every call because the popup is reused; without this a tap
        // would act on the bookmark of the first long press.
        menuPopupContentView!!.findViewById<TextView>(R.id.deleteBookmark).setOnClickListener {
            editMenuClickListener.onDeleteClick()
            menuPopup!!.dismiss()
        }
        menuPopupContentView!!.findViewById<TextView>(R.id.editWebsite).setOnClickListener {
            editMenuClickListener.onEditClick()
            menuPopup!!.dismiss()
        }
        menuPopupContentView!!.findViewById<TextView>(R.id.openInBack).setOnClickListener {
            editMenuClickListener.onOpenInBackgroundClick()
            menuPopup!!.dismiss()
        }
        if (context != null) {
            // The x offset centres the popup when the row starts at the screen's left edge: on a
            // 1080 px screen at density 3, 100 dp is 300 px, giving (1080 - 300) / 2 = 390 px. The
            // popup sits 5 px below the row.
            menuPopup!!.showAsDropDown(targetView,
                    (context!!.screenWidth() - context!!.dp2px(100f)) / 2, 5)
        }

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.checkAll -> {
                // A null tag, before onCheck has ever run, counts as "checkAll", so the first tap
                // checks every row; after that the tag set in onCheck picks check or uncheck.
                if (checkAll.tag == null || checkAll.tag == "checkAll") {
                    adapter?.checkAll()
                } else {
                    adapter?.unCheckAll()
                }
            }
            R.id.delete -> {
                // The adapter works out which rows are checked and reports them back through
                // onDelete.
                adapter?.deleteChecked()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Replies that were not RESULT_OK, including a cancelled edit, leave the list unchanged.
        if (resultCode != Activity.RESULT_OK) return

        // Only the edit screen's reply with an id extra is applied; name and url are read as they
        // come and may be null if those extras are absent.
        if ((requestCode == reqEditWebsite) && data != null && data.extras != null
                && data.extras.containsKey("id")) {
            val extras = data.extras
            val id = extras.getLong("id")
            var name = extras.getString("name")
            var url = extras.getString("url")
            var dataList = adapter?.datas
            if (dataList != null) {
                var curList = mutableListOf<BookmarkBean>()
                // Matching rows are collected before being changed, so the loop over the adapter's
                // list does not modify it while iterating.
                for (curItem in dataList) {
                    if (id.equals(curItem.id)) {
                        curList.add(curItem)
                    }
                }
                for (curItem in curList) {
                    curItem.title = name
                    curItem.url = url
                    // Each changed row posts its own task to the list, which refreshes the adapter
                    // and then writes and uploads that one row through updateBookmark.
                    commonList?.post(object : Runnable {
                        override fun run() {
                            adapter?.notifyDataSetChanged()
                            updateBookmark(listOf(curItem))
                        }
                    })

                }

            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
