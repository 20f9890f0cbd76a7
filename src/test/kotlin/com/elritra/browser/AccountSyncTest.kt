/*
 * Drives the account and cloud-sync screens under Robolectric against the StubServer. It covers
 * sign-in, the sync toggles, log-out, manual and launch-time sync, the presenter's merge rules and
 * two inputs the screens reject. Each test seeds its state through AppSettings, the DAOs from
 * DBManager and StubServer.accounts, then opens screens with start. Screens that a click launches
 * are rebuilt from the Intent the shadow recorded. The helpers signedIn and sync post JSON
 * straight to the server's sync endpoint. A test can therefore put what another device uploaded
 * into the cloud and also read back what this device sent.
 */
package com.elritra.browser

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.BookmarkAndWebHistoryActivity
import com.elritra.browser.activity.CloudSyncCheckActivity
import com.elritra.browser.activity.EditWebsiteActivity
import com.elritra.browser.activity.LogOutAccountActivity
import com.elritra.browser.activity.LoginActivity
import com.elritra.browser.activity.SplashActivity
import com.elritra.browser.activity.UserInfoActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.CloudData
import com.elritra.browser.data.UserData
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.BookmarkBean
import com.elritra.browser.db.bean.HomeBookmarkBean
import com.elritra.browser.db.bean.WebHistoryBean
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.net.GsonProvider
import com.elritra.browser.presenter.CloudSyncContract
import com.elritra.browser.presenter.CloudSyncPresenter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

/** Job 10 (account) and job 11 (cloud sync), the sync merge and the mistakes the account screens check for. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {

    /**
     * A getter rather than a stored value, so every access asks DBManager.getDaoSession again. The
     * !! makes a test fail at once when there is no session.
     */
    private val db get() = DBManager.getDaoSession()!!

    @Before
    fun setUp() {
        // Both calls run before every test, in this order, so that no test depends on rows or
        // accounts left by an earlier one.
        TestSupport.serve()
        TestSupport.clearDb()
    }

    /**
     * setup moves the Activity through create, start and resume in one call. The default Intent
     * only names the class, and callers pass a recorded Intent when the screen needs the extras
     * another screen put in it.
     */
    private fun <T : android.app.Activity> start(c: Class<T>, i: Intent = Intent(FingerApp.instance, c)) =
        Robolectric.buildActivity(c, i).setup()

    /** An account on the server holding what another device synced; this device signed in to it. */
    private fun signedIn(uid: String, cloud: CloudData = CloudData(listOf(), listOf(), listOf())) {
        // The account key is the platform and the uid joined by a colon, the form the sign-in test
        // reads back as WX:t3wx. An empty JsonObject is enough for the server to hold the account.
        StubServer.accounts["QQ:$uid"] = JsonObject()
        // The cloud is filled before the user is stored, so this data stands for what another
        // device left there. The default is three empty lists.
        sync(uid, cloud)
        // The third argument is what the user info screen shows as the nickname, and the fourth is
        // the platform, which matches the QQ prefix of the account key above.
        AppSettings.setUserData(UserData(uid, "", "t3", "QQ"))
    }

    /** Sends [data] to the account's cloud as a sync does and answers the name of each item held, per list. */
    private fun sync(uid: String, data: Any = JsonObject()): Map<String, List<String>> {
        // Uses the same sync endpoint the app uses, with snsid and pt naming the account. The
        // reply carries the account's lists after the body has been sent.
        val c = URL("${StubServer.baseUrl}/browser/datasynch/index.html?snsid=$uid&pt=QQ").openConnection() as HttpURLConnection
        // HttpURLConnection refuses to hand out an output stream unless doOutput is set first, so
        // this must come before the write.
        c.doOutput = true
        // The body is the Gson JSON of data. Callers pass no data, which sends {}, when they only
        // want to read the cloud back.
        c.outputStream.use { it.write(GsonProvider.gson!!.toJson(data).toByteArray()) }
        // Each top-level key, such as bklst or hrlst, maps to its list. An item is named by its
        // title, falling back to serverName for home bookmarks.
        return JsonParser().parse(c.inputStream.reader()).asJsonObject.entrySet().associate { (k, v) ->
            k to v.asJsonArray.map { (it.asJsonObject["title"] ?: it.asJsonObject["serverName"]).asString }
        }
    }

    /**
     * The title is also used as the host, so two beans have distinct URLs whenever their titles
     * differ.
     */
    private fun bookmark(title: String) = BookmarkBean().apply { this.title = title; url = "https://$title.example/"; saveDate = "2024-01-01 10:00:00.0000" }
    /**
     * historicalID is the title itself, so histories built with the same title share an id.
     * classDate is the date part of browseDate.
     */
    private fun history(title: String) = WebHistoryBean().apply {
        historicalID = title; this.title = title; url = "https://$title.example/"; browseDate = "2024-01-01 10:00:00.0000"; classDate = "2024-01-01"; browseNum = 1
    }
    /**
     * The value of from decides the merge: syncMerge expects rows with from 1 to survive a sync,
     * while rows with from 0 follow the cloud's list.
     */
    private fun home(name: String, from: Int) = HomeBookmarkBean().apply { serverName = name; serverUrl = "https://$name.example/"; this.from = from }

    @Test
    fun signInFromBookmarkScreen() {
        // Signed out, the bookmark screen is expected to show its login box.
        AppSettings.setUserData(null)
        val ctl = start(BookmarkAndWebHistoryActivity::class.java)
        val screen = ctl.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.loginBox).visibility)
        screen.findViewById<View>(R.id.loginBtn).performClick()
        // Sets the profile that the authorisation for SHARE_MEDIA.WEIXIN hands back. It is set
        // before LoginActivity is built, so the login click reads it.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, mapOf("uid" to "t3wx", "name" to "微信用户", "iconurl" to "", "gender" to "男", "age" to "30"))
        // The login screen is built from the Intent the bookmark screen asked to start, because
        // Robolectric only records started activities and does not run them.
        val login = start(LoginActivity::class.java, shadowOf(screen).nextStartedActivity).get()
        login.findViewById<View>(R.id.weChat_login).performClick()
        // The account is created asynchronously, so the test polls until LoginActivity finishes
        // itself.
        waitUntil("the account created") { login.isFinishing }

        // The server stores the account under WX plus the uid, with the nickname taken from the
        // profile's name.
        assertEquals("微信用户", StubServer.accounts["WX:t3wx"]!!["nickname"].asString)
        assertEquals(listOf("t3wx", "WX", "微信用户"), AppSettings.getUserData()!!.run { listOf(uid, platform, nickName) })
        // Pausing and resuming is what makes the screen show the newly stored user. Without it,
        // the login box would still be visible.
        ctl.pause().resume()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loginBox).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.syncBox).visibility)
        assertEquals("微信用户", screen.findViewById<TextView>(R.id.nickName).text.toString())
    }

    @Test
    fun userInfoAndLogOut() {
        AppSettings.setUserData(UserData("t3u", "", "小明", "QQ"))
        // Marked as authorised so that the log-out can be seen to revoke SHARE_MEDIA.QQ.
        UMShareAPI.authorized.add(SHARE_MEDIA.QQ)
        val info = start(UserInfoActivity::class.java).get()
        assertEquals("小明", info.findViewById<TextView>(R.id.nickName).text.toString())

        // the three sync toggles, stored and shown again
        info.findViewById<View>(R.id.cloudSyncBox).performClick()
        // Kept so that the toggle screen can be built twice from one Intent. The second build
        // shows whether the settings were stored.
        val toToggles = shadowOf(info).nextStartedActivity
        val ids = listOf(R.id.syncBookmarkSwitch, R.id.syncHistorySwitch, R.id.syncHomeBookmarkSwitch)
        val toggles = start(CloudSyncCheckActivity::class.java, toToggles).get()
        // All three toggles are expected to be on by default.
        assertEquals(listOf(true, true, true), ids.map { toggles.findViewById<SwitchCompat>(it).isChecked })
        // Each click flips a switch, and the screen writes the new state to AppSettings straight
        // away, with no separate save step.
        toggles.findViewById<View>(R.id.syncHistorySwitch).performClick()
        toggles.findViewById<View>(R.id.syncHomeBookmarkSwitch).performClick()
        assertEquals(listOf(true, false, false), listOf(AppSettings.isSyncBookmarkOn, AppSettings.isSyncHistoryOn, AppSettings.isSyncHomeBookmarkOn))
        // A new instance can only show what AppSettings holds. Matching switches here therefore
        // prove the state was stored, not merely kept in the old views.
        val again = start(CloudSyncCheckActivity::class.java, toToggles).get()
        assertEquals(listOf(true, false, false), ids.map { again.findViewById<SwitchCompat>(it).isChecked })

        // log out from the user info screen, after confirming
        info.findViewById<View>(R.id.exitAccount).performClick()
        // The exit button only opens a confirm dialog. Nothing is cleared until its confirm button
        // is clicked.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        assertNull(AppSettings.getUserData())
        assertFalse(UMShareAPI.authorized.contains(SHARE_MEDIA.QQ))
        assertTrue(info.isFinishing)

        // and from LogOutAccountActivity
        AppSettings.setUserData(UserData("t3u", "", "小明", "QQ"))
        // The user was stored again just above, because the previous log-out cleared it.
        // LogOutAccountActivity is a second path that clears the same data.
        val out = start(LogOutAccountActivity::class.java).get()
        out.findViewById<View>(R.id.logOutAccount_confirm).performClick()
        assertNull(AppSettings.getUserData())
        assertTrue(out.isFinishing)
    }

    @Test
    fun manualSync() {
        // The cloud holds one bookmark and one history row, and the device holds different ones. A
        // merge that works keeps all four on both sides.
        signedIn("t3s", CloudData(listOf(bookmark("云书签")), listOf(), listOf(history("云历史"))))
        db.bookmarkBeanDao.insert(bookmark("本地书签"))
        db.webHistoryBeanDao.insert(history("本地历史"))
        val screen = start(BookmarkAndWebHistoryActivity::class.java).get()
        // The last-sync label is empty before any sync has run.
        assertEquals("", screen.findViewById<TextView>(R.id.syncTime).text.toString())

        screen.findViewById<View>(R.id.syncImage).performClick()
        // The sync reports its end with a toast, so the test polls the toast text.
        waitUntil("the sync") { ShadowToast.getTextOfLatestToast() == "同步成功" }
        assertEquals(setOf("本地书签", "云书签"), db.bookmarkBeanDao.loadAll().map { it.title }.toSet())
        assertEquals(setOf("本地历史", "云历史"), db.webHistoryBeanDao.loadAll().map { it.title }.toSet())
        // The visible list has been refreshed to two rows after the merge.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.commonList).adapter!!.itemCount)
        // The label is the prefix plus AppSettings.lastSyncTime, so both are expected to be set by
        // this one sync.
        assertEquals("上次同步:" + AppSettings.lastSyncTime, screen.findViewById<TextView>(R.id.syncTime).text.toString())
        // Reading the cloud back shows that the data went both ways: the local items are now on
        // the server too.
        val cloud = sync("t3s")
        assertEquals(setOf("本地书签", "云书签"), cloud["bklst"]!!.toSet())
        assertEquals(setOf("本地历史", "云历史"), cloud["hrlst"]!!.toSet())

        // with history sync off, a new history row stays on the device
        AppSettings.setSyncHistoryOn(false)
        // The history toggle was turned off between the two syncs, so only rows sent from now on
        // are affected.
        db.webHistoryBeanDao.insert(history("私密"))
        // The test counts toasts instead of reading their text, since the second sync may show the
        // same text as the first.
        val toasts = ShadowToast.shownToastCount()
        screen.findViewById<View>(R.id.syncImage).performClick()
        waitUntil("the second sync") { ShadowToast.shownToastCount() > toasts }
        // The new local row must not reach the cloud.
        assertFalse(sync("t3s")["hrlst"]!!.contains("私密"))
    }

    @Test
    fun autoSyncAtLaunch() {
        signedIn("t3a", CloudData(listOf(bookmark("云书签")), listOf(), listOf(history("云历史"))))
        db.bookmarkBeanDao.insert(bookmark("本地书签"))
        db.webHistoryBeanDao.insert(history("本地历史"))
        // History sync is turned off before launch, so the launch sync has to treat history
        // differently from bookmarks.
        AppSettings.setSyncHistoryOn(false)
        // Set before SplashActivity starts. The rest of the test relies on the splash going on to
        // its launch work with this flag true.
        AppSettings.saveBooleanValue(AppSettings.KEY_PRIVACYPOLICY, true)
        start(SplashActivity::class.java)
        // lastSyncTime only turns non-empty once a sync has completed, so it marks the end of the
        // launch sync.
        waitUntil("the sync at launch") { AppSettings.lastSyncTime.isNotEmpty() }
        assertEquals(setOf("本地书签", "云书签"), db.bookmarkBeanDao.loadAll().map { it.title }.toSet())
        // with its toggle off, history is neither uploaded nor replaced
        assertEquals(listOf("本地历史"), db.webHistoryBeanDao.loadAll().map { it.title })
        // The cloud still holds only its own history, because the local row was not sent.
        assertEquals(setOf("云历史"), sync("t3a")["hrlst"]!!.toSet())

        // bookmark and history toggles both off: the launch syncs nothing
        AppSettings.setSyncBookmark(false)
        // With both toggles off, lastSyncTime and the key behind setBaiduKey are cleared, so each
        // can be watched for being set again.
        AppSettings.lastSyncTime = ""
        AppSettings.setBaiduKey("")
        db.bookmarkBeanDao.insert(bookmark("不同步"))
        start(SplashActivity::class.java)
        // The key is filled again by the launch's config fetch. This shows the splash did its
        // network work and gave any sync the same chance to start.
        waitUntil("the launch's config") { AppSettings.getBaiduKey().isNotEmpty() }
        // The sleep and idle give any sync the launch might have started time to finish before the
        // test asserts that none ran.
        Thread.sleep(300); idle()
        assertEquals("", AppSettings.lastSyncTime)
        assertFalse(sync("t3a")["bklst"]!!.contains("不同步"))
    }

    /** CloudSyncPresenter: a list is replaced only when the cloud's is non-empty and its toggle on; home bookmarks with From 1 stay. */
    @Test
    fun syncMerge() {
        // The cloud holds no bookmarks, one home bookmark with from 0 and one history row.
        signedIn("t3m", CloudData(listOf(), listOf(home("云首页", 0)), listOf(history("云历史"))))
        db.bookmarkBeanDao.insert(bookmark("本地书签"))
        db.webHistoryBeanDao.insert(history("本地历史"))
        // Two local home bookmarks: the one with from 1 must survive the sync, and the one with
        // from 0 should give way to the cloud's list.
        db.homeBookmarkBeanDao.insertInTx(home("自带", 1), home("旧的", 0))
        // Each callback appends to answers. Its size tells syncAs when a reply has arrived, and
        // its contents give the order of outcomes.
        val answers = mutableListOf<String>()
        val view = object : CloudSyncContract.View {
            override fun syncCloudDataStart() {}
            override fun syncCloudDataSuccess(bookmarkBeanList: List<BookmarkBean>?, webHistoryBeanList: List<WebHistoryBean>?) { answers += "ok" }
            override fun syncCloudDataFail(status: String, msg: String) { answers += status }
        }
        // An empty JSON body, so these calls check only how the reply is merged into the database.
        val empty = RequestBody.create(MediaType.parse("application/json"), "{}")
        fun syncAs(uid: String) {
            // A new presenter for each call, with the query naming the account.
            CloudSyncPresenter(view).syncCloudData("https://api.sync-service.example/browser/datasynch/index.html?snsid=$uid&pt=QQ&ts=1", empty)
            // The size is recorded before waiting, so the wait ends on this call's reply and not
            // on an earlier one.
            val n = answers.size
            waitUntil("the answer") { answers.size > n }
        }
        // Home bookmark names are sorted, because their load order is not what the test checks.
        fun local() = listOf(db.bookmarkBeanDao.loadAll().map { it.title }, db.webHistoryBeanDao.loadAll().map { it.title },
            db.homeBookmarkBeanDao.loadAll().map { it.serverName }.sorted())

        // With history off, the cloud's non-empty history must not replace the local row.
        // Bookmarks stay because the cloud's list is empty. Among home bookmarks, the from-0 row
        // is replaced by the cloud's one, and the from-1 row stays.
        AppSettings.setSyncHistoryOn(false)
        syncAs("t3m")
        assertEquals(listOf(listOf("本地书签"), listOf("本地历史"), listOf("云首页", "自带")), local())
        // Now history is on and home bookmarks are off. The cloud's history replaces the local
        // row, while the from-0 home bookmark added next stays, because that list is left alone.
        AppSettings.setSyncHistoryOn(true)
        AppSettings.setSyncHomeBookmark(false)
        db.homeBookmarkBeanDao.insert(home("新的", 0))
        syncAs("t3m")
        assertEquals(listOf(listOf("本地书签"), listOf("云历史"), listOf("云首页", "新的", "自带")), local())

        // a server that refuses (no such account): the failure reaches the view, nothing changes
        val lastSync = AppSettings.lastSyncTime
        // There is no account under nobody, so the server refuses. syncCloudDataFail must receive
        // status -5.
        syncAs("nobody")
        // Two successes and then the failure, in the order the calls were made.
        assertEquals(listOf("ok", "ok", "-5"), answers)
        assertEquals(listOf(listOf("本地书签"), listOf("云历史"), listOf("云首页", "新的", "自带")), local())
        // A failed sync leaves the last sync time unchanged.
        assertEquals(lastSync, AppSettings.lastSyncTime)
    }

    @Test
    fun harmlessMistakes() {
        // an empty bookmark name: EditWebsiteActivity stays open and saves nothing
        val id = db.bookmarkBeanDao.insert(bookmark("原名"))
        // insert returns the new row's key, and the edit screen receives it as the id extra.
        val edit = start(EditWebsiteActivity::class.java, Intent(FingerApp.instance, EditWebsiteActivity::class.java).putExtra("id", id)).get()
        assertEquals("原名", edit.findViewById<TextView>(R.id.name).text.toString())
        edit.findViewById<TextView>(R.id.name).text = ""
        edit.findViewById<View>(R.id.sure).performClick()
        // The screen stays open because the empty name is refused.
        assertFalse(edit.isFinishing)
        // detachAll drops the entities the DAO holds in memory. Without it, load could return the
        // cached object instead of the stored row.
        db.bookmarkBeanDao.detachAll()
        assertEquals("原名", db.bookmarkBeanDao.load(id).title)

        // a sign-in the user cancels: told so, the spinner gone, nobody stored or created, the screen still open
        AppSettings.setUserData(null)
        // A null account for SHARE_MEDIA.QQ makes the authorisation end as cancelled.
        UMShareAPI.setAccount(SHARE_MEDIA.QQ, null)
        // The count before the attempt, used to show that the cancelled sign-in creates no
        // account.
        val accounts = StubServer.accounts.size
        val login = start(LoginActivity::class.java).get()
        login.findViewById<View>(R.id.qq_login).performClick()
        // Runs the looper so that the cancel callback, its toast and the spinner change have all
        // happened before the checks.
        idle()
        assertEquals("已取消授权", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
        assertNull(AppSettings.getUserData())
        assertEquals(accounts, StubServer.accounts.size)
        assertFalse(login.isFinishing)
    }
}
