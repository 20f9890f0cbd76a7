/*
 * Shows bookmarks and web history as two pages of a tabbed pager, with an edit toggle and a cloud
 * sync control for signed-in users. onCreate sets up the pager, the tabs and the click listeners,
 * and each page change calls checkEditable. The edit button's tag holds the mode ("edit" or
 * "cancel"); changeToEditMode and quitEditMode flip it and lock or unlock paging, the tabs and the
 * bottom box. Tapping the sync icon builds a URL and a JSON body from the local database and hands
 * them to CloudSyncPresenter. The presenter answers through syncCloudDataStart,
 * syncCloudDataSuccess or syncCloudDataFail, which start or stop the icon's rotation and refresh
 * the fragments.
 */
package com.elritra.browser.activity

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.elritra.browser.R
import com.elritra.browser.activity.base.BaseActivity
import com.elritra.browser.adapter.base.NewsPagerAdapter
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.data.UserData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.db.dao.DaoSession
import com.elritra.browser.db.dao.HomeBookmarkBeanDao
import com.elritra.browser.db.dao.WebHistoryBeanDao
import com.elritra.browser.fragment.BookmarkFragment
import com.elritra.browser.fragment.WebHistoryFragment
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.ConfigManager
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.presenter.CloudSyncContract
import com.elritra.browser.presenter.CloudSyncPresenter
import com.elritra.browser.extensions.clickable
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.getAppVersionName
import com.elritra.browser.extensions.getEncryptedString
import com.elritra.browser.extensions.rotate
import com.elritra.browser.extensions.tabMargin
import com.elritra.browser.extensions.toast
import com.elritra.browser.widget.ScrollableViewpager

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Implements CloudSyncContract.View so the presenter can call back into this activity while a sync
 * runs.
 */
class BookmarkAndWebHistoryActivity : BaseActivity(), View.OnClickListener, CloudSyncContract.View {

    private val mTag = BookmarkAndWebHistoryActivity::class.java.simpleName
    /**
     * fragmentList and titleList are filled in parallel in onCreate: index 0 is bookmarks and
     * index 1 is history, and every currentItem check below relies on that order.
     */
    private val fragmentList: MutableList<Fragment> = ArrayList()
    private val titleList: MutableList<String> = ArrayList()
    /**
     * Both fragments are created once with the activity and kept in fields, so the sync and edit
     * methods can call them directly.
     */
    private val mBookmarkFragment = BookmarkFragment.newInstance()
    private val mWebHistoryFragment = WebHistoryFragment.newInstance()
    private val cloudSyncPresenter = CloudSyncPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark_history)
        findViewById<Toolbar>(R.id.toolbar).apply {
            title = ""
            setSupportActionBar(this)
        }

        findViewById<TextView>(R.id.editBtn).setOnClickListener(this)
        findViewById<Button>(R.id.loginBtn).setOnClickListener(this)
        findViewById<ImageView>(R.id.syncImage).setOnClickListener(this)
        findViewById<ScrollableViewpager>(R.id.viewPager)
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    // Each page change decides again whether the edit button should show for the
                    // newly selected page.
                    override fun onPageSelected(position: Int) {
                        checkEditable()
                    }
                })
        findViewById<ScrollableViewpager>(R.id.viewPager).apply {
            // With only two pages, a limit of 2 keeps both fragments attached while the user
            // switches between them.
            offscreenPageLimit = 2
        }
        findViewById<ScrollableViewpager>(R.id.viewPager).apply {
            pageMargin = this@BookmarkAndWebHistoryActivity.dp2px(5f)
        }
        fragmentList.add(mBookmarkFragment)
        fragmentList.add(mWebHistoryFragment)
        titleList.add(resources.getString(R.string.bookmark))
        titleList.add(resources.getString(R.string.history))
        val adapter = NewsPagerAdapter(supportFragmentManager, fragmentList, titleList)
        findViewById<ScrollableViewpager>(R.id.viewPager).adapter = adapter
        // The tabs follow the pager's pages, so tab 0 is bookmarks and tab 1 is history.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ScrollableViewpager>(R.id.viewPager))

        // Posting delays tabMargin until the tab layout has been laid out.
        findViewById<TabLayout>(R.id.tabLayout).post {
            findViewById<TabLayout>(R.id.tabLayout).tabMargin()
        }
    }

    /**
     * Does nothing when no user data is stored. The token joins uid, platform, the time in seconds
     * and a fixed suffix with "&" before getEncryptedString is applied; for uid "42", platform "3"
     * and ts 1000 it starts "42&3&1000&".
     */
    private fun syncCloudData() {
        val userData: UserData? = AppSettings.getUserData()
        if (userData != null) {
            // This value is in seconds, and the same ts goes into both the token and the ts
            // parameter, so the two always match.
            val ts = System.currentTimeMillis() / 1000
            val token = userData.uid + "&" + userData.platform + "&" + ts + "&YOUR_SYNC_SALT"
            val url = ("https://api.sync-service.example/browser/datasynch/index.html?token="
                    + token.getEncryptedString()
                    + "&snsid=" + userData.uid
                    + "&pt=" + userData.platform
                    + "&ts=" + ts
                    + "&package=" + FingerApp.instance.packageName
                    + "&v=" + FingerApp.instance.getAppVersionName()
                    + "&qid=" + ConfigManager.getChannel(FingerApp.instance))
            // The !! throws if DBManager returns no session.
            val daoSession: DaoSession = DBManager.getDaoSession()!!
            // Every bookmark row is read, with no limit.
            val bookmarkList = daoSession.bookmarkBeanDao.queryBuilder().list()
            // Only the 100 newest history entries are read, newest first by BrowseDate.
            val webHistoryBeans = daoSession.webHistoryBeanDao.queryBuilder()
                    .limit(100)
                    .orderDesc(WebHistoryBeanDao.Properties.BrowseDate)
                    .build().list()
            // Home bookmark rows whose From equals 1 are left out.
            val homeBookmarkList = daoSession.homeBookmarkBeanDao.queryBuilder()
                    .where(HomeBookmarkBeanDao.Properties.From.notEq(1))
                    .build().list()
            // Each list is sent only when its sync toggle is on; a null list is not sent.
            val cloudData = CloudData(if (AppSettings.isSyncBookmarkOn) bookmarkList else null,
                    if (AppSettings.isSyncHomeBookmarkOn) homeBookmarkList else null,
                    if (AppSettings.isSyncHistoryOn) webHistoryBeans else null)
            // The CloudData is serialised with the shared Gson instance; the !! throws if that
            // instance is null.
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    GsonProvider.gson!!.toJson(cloudData))
            // The presenter sends the request and reports back through the callbacks below.
            cloudSyncPresenter.syncCloudData(url, body)
        }
    }

    override fun syncCloudDataStart() {
        // Starts the icon's rotation; the success and fail callbacks stop it by ending whatever
        // ObjectAnimator sits in the icon's tag.
        findViewById<ImageView>(R.id.syncImage).rotate()
    }

    override fun syncCloudDataSuccess(bookmarkBeanList: List<BookmarkBean>?,
                                      webHistoryBeanList: List<WebHistoryBean>?) {
        // A fragment reloads only when the response carried its list and that list's sync toggle
        // is still on.
        if (bookmarkBeanList != null && AppSettings.isSyncBookmarkOn) {
            mBookmarkFragment.refreshData()
        }
        if (webHistoryBeanList != null && AppSettings.isSyncHistoryOn) {
            mWebHistoryFragment.refreshData()
            // The edit button is forced visible only when the history page is showing and the
            // returned list is non-empty; this method never hides it.
            if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 1
                    && !webHistoryBeanList.isEmpty()) {
                findViewById<TextView>(R.id.editBtn).setVisibility(View.VISIBLE)
            }
        }
        // An empty lastSyncTime clears the label; otherwise it reads the lastSync string, a colon,
        // then the time.
        findViewById<TextView>(R.id.syncTime).setText(if (AppSettings.lastSyncTime.isEmpty()) "" else resources.getString(R.string.lastSync) + ":" + AppSettings.lastSyncTime)
        val tag = findViewById<ImageView>(R.id.syncImage).tag
        (tag as? ObjectAnimator)?.end()
        toast(R.string.dataSyncSuccess)
    }

    /**
     * status and msg are not used; a failure only stops the animation and shows a toast.
     */
    override fun syncCloudDataFail(status: String, msg: String) {
        val tag = findViewById<ImageView>(R.id.syncImage).tag
        (tag as? ObjectAnimator)?.end()
        toast(R.string.dataSyncFail)
    }

    override fun onClick(v: View?) {
        // The editBtn branch reads the button's tag, so a tap does nothing unless the tag holds
        // "edit" or "cancel".
        when (v!!.id) {
            R.id.editBtn -> {
                if (findViewById<TextView>(R.id.editBtn).tag == "edit") {
                    changeToEditMode()
                } else if (findViewById<TextView>(R.id.editBtn).tag == "cancel") {
                    quitEditMode()
                }
            }
            R.id.loginBtn -> {
                val intent = Intent(this, LoginActivity::class.java)
                if (this !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
            R.id.syncImage -> syncCloudData()
        }
    }

    /**
     * Only the fragment on the current page enters edit mode. Paging and tab clicks are switched
     * off so the user stays on that page until quitEditMode, and the bottom box is hidden.
     */
    private fun changeToEditMode() {
        //开启编辑模式
        if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 0) {
            mBookmarkFragment.setEditMode(true)
        } else if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 1) {
            mWebHistoryFragment.setEditMode(true)
        }
        findViewById<TextView>(R.id.editBtn).tag = "cancel"
        findViewById<TextView>(R.id.editBtn).text = getString(R.string.cancel)
        findViewById<ScrollableViewpager>(R.id.viewPager).setScrollAble(false)
        findViewById<FrameLayout>(R.id.bottomBox).setVisibility(View.GONE)
        findViewById<TabLayout>(R.id.tabLayout).clickable(false)
    }

    /**
     * Reverses changeToEditMode for the current page's fragment and sets the tag back to "edit",
     * so the next tap enters edit mode again.
     */
    fun quitEditMode() {
        //退出编辑模式
        if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 0) {
            mBookmarkFragment.setEditMode(false)
        } else if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 1) {
            mWebHistoryFragment.setEditMode(false)
        }
        findViewById<TextView>(R.id.editBtn).tag = "edit"
        findViewById<TextView>(R.id.editBtn).text = getString(R.string.edit)
        findViewById<ScrollableViewpager>(R.id.viewPager).setScrollAble(true)
        // show the bottom box again after a short delay
        Handler().postDelayed({ findViewById<FrameLayout>(R.id.bottomBox).visibility = View.VISIBLE }, 220L)
        findViewById<TabLayout>(R.id.tabLayout).clickable(true)
    }

    /**
     * When the current page's fragment reports it can be edited, the button shows; otherwise it is
     * GONE. Page 0 asks the bookmark fragment and page 1 asks the history fragment.
     */
    fun checkEditable() {
        if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 0) {
            findViewById<TextView>(R.id.editBtn).visibility = if (mBookmarkFragment.canEditable()) View.VISIBLE else View.GONE
        } else if (findViewById<ScrollableViewpager>(R.id.viewPager).currentItem == 1) {
            findViewById<TextView>(R.id.editBtn).visibility = if (mWebHistoryFragment.canEditable()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs on every return to this screen, for example after LoginActivity, so the login box is
     * swapped for the sync box as soon as user data exists.
     */
    override fun onResume() {
        super.onResume()
        val userData: UserData? = AppSettings.getUserData()
        if (userData == null) {
            findViewById<RelativeLayout>(R.id.loginBox).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.syncBox).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.loginBox).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.syncBox).visibility = View.VISIBLE
            // getUserData is called a second time here, and the !! throws if it returns null on
            // this call.
            findViewById<TextView>(R.id.nickName).text = AppSettings.getUserData()!!.nickName
            findViewById<TextView>(R.id.syncTime).text = if (AppSettings.lastSyncTime.isEmpty()) "" else resources.getString(R.string.lastSync) + ":" + AppSettings.lastSyncTime
        }
    }

    /**
     * The toolbar's home item closes the activity; super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
