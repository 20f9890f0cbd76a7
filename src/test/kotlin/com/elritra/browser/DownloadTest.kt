/*
 * Robolectric tests that drive the download service by calling its onStartCommand directly, then
 * check the results in the download table, in RxBus state events and on the two list pages of the
 * file-manager screen. Each test serves files from a stub server and clears the database before it
 * starts, pauses, resumes, retries or deletes transfers. Taps on the screen only queue intents, so
 * handOn passes them to the same service instance. Tests poll with waitUntil rather than sleeping,
 * and each poll reloads rows through a detached DAO. Screens opened through manager are recorded
 * and torn down after each test.
 */
package com.elritra.browser

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elritra.browser.TestSupport.clearDb
import com.elritra.browser.TestSupport.idle
import com.elritra.browser.TestSupport.rows
import com.elritra.browser.TestSupport.serve
import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.activity.FileManagerActivity
import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.DownloadFileBean
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.FileManager
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.net.download.DownloadFileBeanState.*
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.DownloadStateEvent
import com.elritra.browser.service.DownloadService
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.net.ServerSocket
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Job 12 (downloads and the download manager) and the download rules: resume, states, refused URL, task limit. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = FingerApp.instance
    /**
     * A single service instance is created per test and fed every intent, whether the test sends
     * it or a screen queues it.
     */
    private val service = Robolectric.buildService(DownloadService::class.java).create().get()
    private val dao = DBManager.getDaoSession()!!.downloadFileBeanDao
    private val APK = "application/vnd.android.package-archive"

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the service and
     * DAO above already exist when storage is reset.
     */
    init {
        TestSupport.freshStorage()
    }
    /**
     * Holds the controllers of every manager screen opened, so close can pause, stop and destroy
     * each one after the test.
     */
    private val opened = mutableListOf<ActivityController<FileManagerActivity>>()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    private fun manager() = Robolectric.buildActivity(FileManagerActivity::class.java).setup().also { opened += it }.get()

    /**
     * The name extra may be null, and the flags and start id are fixed at 0 and 1.
     */
    private fun start(url: String, action: Int = DownloadService.ACTION_DOWNLOAD, name: String? = null) =
        service.onStartCommand(Intent(app, DownloadService::class.java).putExtra("url", url).putExtra("name", name)
            .putExtra("action", action), 0, 1)

    /** What the system does with the intents the screens send to the service. */
    private fun handOn() {
        // Drains the started-service intents recorded by the shadow application, passing each to
        // this service; the elvis return ends the loop once the queue is empty.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
    }

    /**
     * detachAll empties the session's entity cache, so loadAll reads current rows rather than
     * stale objects; the result is null when no row has that url.
     */
    private fun bean(url: String): DownloadFileBean? { dao.detachAll(); return dao.loadAll().firstOrNull { it.url == url } }

    /**
     * The table stores the state as the enum's ordinal, so the poll compares against that.
     */
    private fun waitState(url: String, state: DownloadFileBeanState) = waitUntil("$url $state") { bean(url)?.state == state.ordinal }

    /**
     * Fragment 0 is the running list and fragment 1 the finished list, as the tests below rely on.
     */
    private fun page(fm: FileManagerActivity, i: Int) =
        fm.supportFragmentManager.fragments[i].requireView().findViewById<RecyclerView>(R.id.commonList)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun downloadManagerPausesResumesListsAndDeletes() {
        val data = serve(); clearDb()
        // A seeded random source makes the 4,000,000 bytes the same on every run.
        val bytes = ByteArray(4_000_000).also { Random(1).nextBytes(it) }
        File(data, "files/movie.mp4").writeBytes(bytes)
        val url = StubServer.baseUrl + "/files/movie.mp4"
        // hold the transfer once a third has come, so that the manager finds it running
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        var worker: Thread? = null
        var released = false
        // The first event past a third of the file (more than 1,333,333 bytes) blocks the thread
        // that posted it, leaving the transfer mid-way while the screen opens. Setting worker
        // makes this happen only once.
        val hold = RxBus.toFlowable(DownloadStateEvent::class.java).subscribe { e ->
            if (worker == null && e.downloadFile!!.currentSize > bytes.size / 3) {
                worker = Thread.currentThread(); held.countDown()
                try { release.await(60, TimeUnit.SECONDS) } catch (e: InterruptedException) { } // the pause interrupts it
                released = true
            }
        }
        AppSettings.setDownloadNotifyShow(false)
        val browser = TestSupport.launchBrowser()
        val redDot = browser.get().findViewById<View>(R.id.menuRedDot)
        assertEquals(View.GONE, redDot.visibility)
        start(url, name = "movie.mp4")
        assertTrue(held.await(10, TimeUnit.SECONDS))
        waitUntil("the menu's red dot") { redDot.visibility == View.VISIBLE } // the browser is told of the new download
        browser.pause().stop().destroy()
        val fm = manager()
        var row = rows(page(fm, 0)).single()
        assertEquals("movie.mp4", text(row, R.id.downloadName))
        // While the transfer is held, the row shows a zero speed.
        assertEquals("0Kb/s", text(row, R.id.stateText))

        row.performClick() // pause
        // The row click only records a service intent, so it reaches the service here.
        handOn()
        // Opening the latch lets the held thread return, and dispose prevents any further hold.
        release.countDown(); hold.dispose()
        waitUntil("paused shown") { text(rows(page(fm, 0))[0], R.id.stateText) == fm.getString(R.string.paused) }
        // The held thread must have returned and be waiting again before the partial file is
        // measured.
        waitUntil("the paused transfer to stop") { released && worker!!.state in setOf(Thread.State.WAITING, Thread.State.TIMED_WAITING) }
        val local = File(bean(url)!!.localPath)
        // At least one third was written (above 1,333,333 bytes) but not all 4,000,000.
        assertTrue(local.length() in bytes.size / 3 until bytes.size)
        row = rows(page(fm, 0))[0]
        assertTrue(row.findViewById<ProgressBar>(R.id.progressBar).progress in 33..99)

        row.performClick() // resume
        handOn()
        waitUntil("moved to the finished page") { page(fm, 0).adapter!!.itemCount == 0 && page(fm, 1).adapter!!.itemCount == 1 }
        // The whole file must match, so the bytes fetched before the pause and after the resume
        // fit together.
        assertArrayEquals(bytes, local.readBytes())
        assertEquals(DOWNLOADSUCCESS.ordinal, bean(url)!!.state)
        // 4,000,000 / 1024 / 1024 ≈ 3.8147, shown as "3.81M".
        assertEquals("3.81M", text(rows(page(fm, 1))[0], R.id.progressText))

        // the finished page: edit, select all, delete
        fm.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // Lets the page change settle before the edit button is clicked.
        idle()
        fm.findViewById<View>(R.id.edit).performClick()
        val done = fm.supportFragmentManager.fragments[1].requireView()
        done.findViewById<View>(R.id.checkAll).performClick()
        done.findViewById<View>(R.id.delete).performClick()
        // The delete intents reach the service here; afterwards the file, its row and its list
        // entry must all be gone.
        handOn()
        assertFalse(local.exists())
        assertNull(bean(url))
        assertEquals(0, page(fm, 1).adapter!!.itemCount)

        // a finished APK (another dot in its name) offers to install at once, and again from its row, marked APK
        File(data, "files/elritra.apk").copyTo(File(data, "files/toolbox-1.2.apk"))
        start(StubServer.baseUrl + "/files/toolbox-1.2.apk")
        // nextStartedActivity removes intents from the queue, so the poll repeats until an intent
        // with the APK type appears.
        waitUntil("the install offer") { shadowOf(app).nextStartedActivity?.type == APK }
        waitUntil("the APK listed") { page(fm, 1).adapter!!.itemCount == 1 }
        row = rows(page(fm, 1))[0]
        assertEquals("APK", text(row, R.id.unKnownFileType))
        row.performClick()
        assertEquals(APK, shadowOf(app).nextStartedActivity?.type)

        // made again (rotation): each restored page keeps its list, the APK on the finished one
        val again = opened.last().recreate().get()
        assertEquals(listOf(0, 1), (0..1).map { page(again, it).adapter!!.itemCount })
    }

    @Test
    fun resumeFailureRetryAndPlaylist() {
        val data = serve(); clearDb()
        val bytes = ByteArray(100_000).also { Random(2).nextBytes(it) }
        File(data, "files/doc.bin").writeBytes(bytes)
        val url = StubServer.baseUrl + "/files/doc.bin"
        // a paused download that holds 30000 bytes already (marked, to see that they stay)
        val local = File(FileManager.getFingerFileDir(), "doc-part.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(30_000) { 7 }) }
        dao.insert(DownloadFileBean().apply {
            this.url = url; downloadName = "doc.bin"; localPath = local.path; state = PAUSEDOWNLOAD.ordinal; createDateTimeStamp = 1
        })
        val states = mutableListOf<Pair<String, Int>>()
        val watch = RxBus.toFlowable(DownloadStateEvent::class.java).subscribe { e ->
            val p = e.downloadFile!!.url!!.substringAfterLast('/') to e.downloadFile!!.state
            // Consecutive repeats of the same url and state are dropped; the lock guards the list
            // because events may arrive on download threads.
            synchronized(states) { if (states.lastOrNull() != p) states.add(p) }
        }
        start(url)
        waitState(url, DOWNLOADSUCCESS)
        // The kept 30,000 bytes come first, followed by server bytes 30,000 to 99,999, so the rest
        // was appended from that offset.
        assertArrayEquals(ByteArray(30_000) { 7 } + bytes.copyOfRange(30_000, bytes.size), local.readBytes())
        assertEquals(bytes.size.toLong(), bean(url)!!.totalSize)
        assertEquals(bytes.size.toLong(), bean(url)!!.currentSize)

        // a finished file is not fetched again
        start(url); idle()
        assertEquals(app.getString(R.string.alreadyAddToDownload), ShadowToast.getTextOfLatestToast())
        assertEquals(100_000L, local.length())

        // the server refuses the URL: the download fails, the waiting one starts, the manager says so and a tap tries again
        File(data, "files/next.bin").writeText("next")
        val waiting = StubServer.baseUrl + "/files/next.bin"
        // A queued row with no name, waiting for a free slot.
        dao.insert(DownloadFileBean().apply { this.url = waiting; localPath = File(local.parent, "next.bin").path; state = WAITTODOWNLOAD.ordinal })
        val missing = StubServer.baseUrl + "/files/later.bin"
        // later.bin does not exist on the stub server yet, so the request is refused.
        start(missing, name = "later.bin")
        waitState(missing, DOWNLOADFAIL)
        waitState(waiting, DOWNLOADSUCCESS)
        val fm = manager()
        // With next.bin finished, the failed download is the only row on the running page.
        val row = rows(page(fm, 0)).single()
        assertEquals(fm.getString(R.string.downloadFail), text(row, R.id.stateText))
        File(data, "files/later.bin").writeText("now here")
        // Once the file exists, tapping the failed row retries it.
        row.performClick()
        handOn()
        waitState(missing, DOWNLOADSUCCESS)
        assertEquals("now here", File(bean(missing)!!.localPath).readText())
        watch.dispose()
        // Pause events are filtered out. The order shows that next.bin ran only after later.bin
        // failed, and before later.bin's retry.
        assertEquals(listOf("doc.bin" to DOWNLOADING.ordinal, "doc.bin" to DOWNLOADSUCCESS.ordinal, "later.bin" to DOWNLOADING.ordinal,
            "later.bin" to DOWNLOADFAIL.ordinal, "next.bin" to DOWNLOADING.ordinal, "next.bin" to DOWNLOADSUCCESS.ordinal, "later.bin" to DOWNLOADING.ordinal, "later.bin" to DOWNLOADSUCCESS.ordinal),
            states.filter { it.second != PAUSEDOWNLOAD.ordinal })

        // an m3u8 playlist comes with its segments, kept beside it under local names; delete takes both
        val m3u8 = StubServer.baseUrl + "/files/sample-video.m3u8"
        start(m3u8)
        waitState(m3u8, DOWNLOADSUCCESS)
        val playlist = File(bean(m3u8)!!.localPath)
        // The segment folder is the playlist's path without its extension.
        val dir = File(playlist.path.substringBeforeLast('.'))
        // Every non-comment line of the saved playlist names a local segment, 0.ts to 2.ts,
        // relative to the playlist's folder.
        assertEquals((0..2).map { "${dir.name}/$it.ts" }, playlist.readLines().filter { it.isNotBlank() && !it.startsWith("#") })
        for (i in 0..2) assertArrayEquals(File(data, "files/sample-video/seg$i.ts").readBytes(), File(dir, "$i.ts").readBytes())
        // No wait follows the delete, so the files must be gone by the time onStartCommand
        // returns.
        start(m3u8, DownloadService.ACTION_DELETE)
        assertFalse(playlist.exists())
        assertFalse(dir.exists())
    }

    @Test
    fun aCheckedDownloadThatFinishesIsNotDeletedFromTheOtherPage() {
        serve(); clearDb()
        // Two rows, both marked running, are made without any real transfer behind them.
        val (a, b) = listOf("a", "b").map { n -> DownloadFileBean().apply {
            url = "${StubServer.baseUrl}/files/$n.bin"; downloadName = n; localPath = "${FileManager.getFingerFileDir()}$n.bin"
            state = DOWNLOADING.ordinal; createDateTimeStamp = 1 } }
        dao.insertInTx(a, b)
        val fm = manager()
        fm.findViewById<View>(R.id.edit).performClick()
        // Checks a while the list is in edit mode.
        rows(page(fm, 0)).first { text(it, R.id.downloadName) == "a" }.performClick()
        // a finishes meanwhile, as the service tells: it moves to the finished page, b stays
        a.state = DOWNLOADSUCCESS.ordinal; dao.update(a)
        RxBus.postEvent(DownloadStateEvent(a)); idle()
        fm.supportFragmentManager.fragments[0].requireView().findViewById<View>(R.id.delete).performClick()
        handOn()
        // b is still on the running page and a on the finished one, so the delete removed neither.
        assertEquals(listOf("b", "a"), (0..1).map { text(rows(page(fm, it)).single(), R.id.downloadName) })
        assertNotNull(bean(a.url))
    }

    @Test
    fun aFourthDownloadPausesOneOfThreeRunning() {
        serve(); clearDb()
        // a server that takes every request and never answers keeps the downloads running
        val silent = ServerSocket(0)
        val held = mutableListOf<java.net.Socket>()
        // Accepted sockets are kept so that they stay open. The loop ends with an exception once
        // the server socket is closed, and the daemon flag keeps this thread from blocking the
        // test run's exit.
        Thread { try { while (true) held.add(silent.accept()) } catch (e: Exception) { } }.apply { isDaemon = true }.start()
        val urls = (1..4).map { "http://127.0.0.1:${silent.localPort}/f$it.bin" }
        urls.take(3).forEach { start(it) }
        // The states are read straight after the start calls, so each must already be marked
        // running.
        assertEquals(List(3) { DOWNLOADING.ordinal }, urls.take(3).map { bean(it)!!.state })
        start(urls[3])
        // one of the three gives way (the task map's first key), the fourth runs
        val paused = urls.take(3).filter { bean(it)!!.state == PAUSEDOWNLOAD.ordinal }
        assertEquals(1, paused.size)
        assertEquals(3, urls.count { bean(it)!!.state == DOWNLOADING.ordinal })
        assertEquals(DOWNLOADING.ordinal, bean(urls[3])!!.state)
        (urls - paused).forEach { start(it, DownloadService.ACTION_PAUSEDOWNLOAD) }
        assertEquals(List(4) { PAUSEDOWNLOAD.ordinal }, urls.map { bean(it)!!.state })
        // Closing the server ends the accept thread, and closing the sockets ends the held
        // connections.
        silent.close(); held.forEach { it.close() }
    }
}
