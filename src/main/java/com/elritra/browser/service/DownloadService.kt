/*
 * Runs browser downloads as a started service that is driven by intents carrying a url and an
 * action code for download, pause or delete. Each download is recorded as a DownloadFileBean row,
 * and its state moves from waiting to downloading and then to success, failure or paused. The live
 * transfers are tracked in downloadTasks, keyed by url, with at most maxTaskNum of them. The
 * callbacks for each transfer write the row's state back to the database, post RxBus events for
 * the UI, and call checkWaitingTask so that the next waiting row can start.
 */
package com.elritra.browser.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.elritra.browser.R
import com.elritra.browser.api.ApiClient
import com.elritra.browser.app.FingerApp
import com.elritra.browser.db.DBManager
import com.elritra.browser.db.bean.DownloadFileBean
import com.elritra.browser.db.dao.DownloadFileBeanDao
import com.elritra.browser.manager.AppSettings
import com.elritra.browser.manager.FileManager
import com.elritra.browser.net.CommonFileObserver
import com.elritra.browser.net.download.DownloadCallback
import com.elritra.browser.net.download.DownloadFileBeanState
import com.elritra.browser.rx.RxBus
import com.elritra.browser.rx.event.DownloadSpeedEvent
import com.elritra.browser.rx.event.DownloadStateEvent
import com.elritra.browser.rx.event.NotifyEvent
import com.elritra.browser.extensions.deleteAll
import com.elritra.browser.extensions.encryptMd5
import com.elritra.browser.extensions.extensionFromFilePath
import com.elritra.browser.extensions.getFileName
import com.elritra.browser.extensions.getUrlFileName
import com.elritra.browser.extensions.installApk
import com.elritra.browser.extensions.isApkFile
import com.elritra.browser.extensions.toast
import java.io.File
import java.io.RandomAccessFile

/**
 * A plain file or a url containing "m3u8" takes a different path: the first resumes from the bytes
 * already on disk through downloadResumable, and the second uses downloadWhole and may swap its
 * observer while running.
 */
class DownloadService : Service() {
    companion object {

        /**
         * These are the values of the int extra "action". ACTION_NONE is only the starting value
         * before the intent is read.
         */
        val ACTION_NONE = -101

        val ACTION_DOWNLOAD = 101

        val ACTION_PAUSEDOWNLOAD = 102

        val ACTION_DELETE = 103

    }

    private val TAG = DownloadService::class.java.simpleName

    private val notificationBuilder = NotificationCompat.Builder(FingerApp.getAppContext())

    private val remoteViews = RemoteViews(FingerApp.getAppContext().packageName, R.layout.view_notification_download)

    /**
     * Maps each active url to its observer. An entry is added in onDownloadStart (and replaced in
     * onUpdateObserver) and removed on success, failure or cancel, so pause and delete only reach
     * downloads that are running.
     */
    private val downloadTasks = HashMap<String, CommonFileObserver>()

    private val maxTaskNum = 3

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        var currentAction = ACTION_NONE

        // If the intent or its extras are null, nothing happens and the action stays ACTION_NONE.
        if (intent != null && intent.getExtras() != null) {

            val url = intent.getExtras()!!.getString("url")

            val name = intent.getExtras()!!.getString("name")

            val thumbnail = intent.getExtras()!!.getString("thumbnail")

            // An intent with no "action" extra is treated as a download request.
            currentAction = intent.getExtras()!!.getInt("action", ACTION_DOWNLOAD)

            if (currentAction == ACTION_DOWNLOAD) {

                download(url, name, thumbnail)

            } else if (currentAction == ACTION_PAUSEDOWNLOAD) {

                // Pausing only cancels the observer. The paused state and the database write are
                // left to that download's onCancel callback.
                val observer = downloadTasks[url!!]

                if (observer != null) {

                    observer.cancelObserve()

                }

            } else if (currentAction == ACTION_DELETE) {

                // The running transfer is cancelled before its row and file are removed.
                val observer = downloadTasks[url!!]

                if (observer != null) {

                    observer.cancelObserve()
                }

                val daoSession = DBManager.getDaoSession()!!

                val currentBean = findDownloadFileBeanByUrl(url)

                if (currentBean != null) {

                    daoSession.downloadFileBeanDao.delete(currentBean)

                    val file = File(currentBean.localPath)

                    file.delete()

                    val filePathName = currentBean.localPath

                    // For a stream path, a second path is built from FingerFileDir plus the file
                    // name of localPath, and it is removed with deleteAll when it exists.
                    if (filePathName!!.contains("m3u8")) {

                        val m3u8Path = FileManager.getFingerFileDir() + filePathName.getFileName()

                        val m3u8 = File(m3u8Path)

                        if (m3u8.exists()) {
                            m3u8.deleteAll()
                        }
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)

    }

    /**
     * Any bind attempt throws, so the service is reached only through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder {
        throw NullPointerException()
    }

    /**
     * A null url is ignored. Otherwise the existing row for the url is reused, or a waiting row is
     * inserted, and then a transfer is started.
     */
    private fun download(url: String?, name: String?, thumbnail: String?) {
        if (url == null) {
            return
        }

        val currentBean = generateDownloadFileBean(url, name, thumbnail)

        // Because && binds tighter than ||, this reads as (downloading and tracked) or finished. A
        // row marked downloading but missing from downloadTasks is started again.
        if (currentBean.state == DownloadFileBeanState.DOWNLOADING.ordinal && downloadTasks.containsKey(url)
                || currentBean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) {
            Handler(mainLooper).post {
                this@DownloadService.toast(R.string.alreadyAddToDownload)
            }

            return
        }

        var timeStamp = 0L //仅记录测速开始时间

        // Holds the sum of speed samples in the current measuring window. Like timeStamp, it is
        // local to this call and shared only by its callback object.
        var tmpSpeed = 0L

        RxBus.postEvent(NotifyEvent())

        // With three tasks active, one observer is cancelled to free a slot. HashMap key order is
        // not insertion order, so the cancelled task is not necessarily the oldest, and it ends up
        // paused rather than waiting.
        if (downloadTasks.size >= maxTaskNum) {

            val keySet = downloadTasks.keys

            val firstUrl = keySet.first()

            val observer = downloadTasks[firstUrl]

            observer?.cancelObserve()

            // the cancel runs checkWaitingTask, which may have started this download already
            if (downloadTasks.containsKey(url)) return

        }

        if (!url.contains("m3u8")) {

            var fileLength = 0L

            val download_file_path = currentBean.localPath!!

            val currentFile = File(download_file_path)

            if (currentFile.exists()) {

                // The current file length becomes the resume offset. For example, 1000 bytes on
                // disk means the request continues from byte 1000. use closes the file afterwards.
                fileLength = RandomAccessFile(currentFile, "rw").use { it.length() }

            }

            val apiClient = ApiClient()

            // The offset is copied into a val so the callbacks below all add the same base to the
            // sizes they report.
            val len = fileLength

            apiClient.downloadResumable(fileLength, url, download_file_path, object : DownloadCallback {
                override fun onDownloadStart(commonFileObserver: CommonFileObserver) {

                    currentBean?.state = DownloadFileBeanState.DOWNLOADING.ordinal

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    // Registering the observer here is what lets pause, delete and the task limit
                    // see this download.
                    downloadTasks.put(url, commonFileObserver)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    Handler(mainLooper).post {
                        // A zero offset means a new file, which gets the "added" toast. Otherwise
                        // the download is resuming.
                        if (len == 0L) {
                            this@DownloadService.toast(R.string.addToDownloadTaskSuccess)
                        } else {
                            this@DownloadService.toast(R.string.startDownload)
                        }
                    }
                }

                override fun onUpdateObserver(commonFileObserver: CommonFileObserver) {

                }

                override fun onProgressChanged(currentSize: Long, totalSize: Long) {

                    // Reported sizes count only this request, so the offset is added back. With
                    // len 1000, a report of 500 of 2000 stores 1500 of 3000. The guard drops
                    // reports that would move the stored size backwards.
                    if (currentBean.currentSize <= len + currentSize) {
                        currentBean?.currentSize = currentSize + len

                        currentBean?.totalSize = totalSize + len

                        RxBus.postEvent(DownloadStateEvent(currentBean))
                    }
                }

                override fun onNetSpeedChanged(speed: Long) {

                    val currentTimeMillis = System.currentTimeMillis()

                    // timeStamp starts at 0, so the first sample posts at once with a sum of 0.
                    // After that, samples are summed for about 3 seconds and posted as sum/3/1024.
                    // For example, 3145728 becomes 1024. The sample that closes a window is not
                    // added to either window.
                    if (currentTimeMillis - timeStamp > 3000) {

                        RxBus.postEvent(DownloadSpeedEvent(currentBean, tmpSpeed / 3 / 1024))

                        tmpSpeed = 0

                        timeStamp = currentTimeMillis
                    } else {

                        tmpSpeed += speed

                    }

                }

                override fun onDownloadSuccess(filePath: File) {

                    currentBean?.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal

                    // The entry is removed before checkWaitingTask, so this finished task no
                    // longer counts toward maxTaskNum when the next one starts.
                    downloadTasks.remove(url)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                    // A finished APK is handed to installApk right away.
                    if (filePath.isApkFile()) {
                        filePath.installApk(this@DownloadService)
                    }
                }

                override fun onDownloadFail(msg: String) {

                    // onCancel sets PAUSEDOWNLOAD before any later failure report arrives, so
                    // returning here keeps a user pause from being recorded as a failure.
                    if (currentBean != null && currentBean.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {

                        return

                    } else {

                        currentBean?.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal

                    }

                    downloadTasks.remove(url)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                }

                override fun onCancel() {

                    downloadTasks.remove(url)

                    // The paused state is saved before checkWaitingTask runs, so this row is no
                    // longer waiting and cannot be picked up again at once.
                    currentBean?.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                }
            })
        } else {

            // The stream path has no resume offset, so progress values are stored exactly as
            // reported.
            val download_file_path = currentBean.localPath!!

            val currentFile = File(download_file_path)

            val apiClient = ApiClient()

            apiClient.downloadWhole(url, download_file_path, object : DownloadCallback {
                override fun onDownloadStart(commonFileObserver: CommonFileObserver) {

                    currentBean?.state = DownloadFileBeanState.DOWNLOADING.ordinal

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    downloadTasks.put(url, commonFileObserver)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    Handler(mainLooper).post {
                        // Whether the file already exists is checked when the start callback
                        // fires. That decides between the "added" toast and the "started" toast.
                        if (!currentFile.exists()) {
                            this@DownloadService.toast(R.string.addToDownloadTaskSuccess)
                        } else {
                            this@DownloadService.toast(R.string.startDownload)
                        }
                    }
                }

                // This transfer may hand over a new observer while running. Replacing the map
                // entry keeps pause and delete aimed at the current one.
                override fun onUpdateObserver(commonFileObserver: CommonFileObserver) {
                    downloadTasks.put(url, commonFileObserver)
                }

                override fun onProgressChanged(currentSize: Long, totalSize: Long) {

                    currentBean?.currentSize = currentSize

                    currentBean?.totalSize = totalSize

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                }

                override fun onNetSpeedChanged(speed: Long) {

                    val currentTimeMillis = System.currentTimeMillis()

                    // The same windowed averaging is used here with a 2-second window, so the sum
                    // is divided by 2 and then by 1024.
                    if (currentTimeMillis - timeStamp > 2000) {

                        RxBus.postEvent(DownloadSpeedEvent(currentBean, tmpSpeed / 2 / 1024))

                        tmpSpeed = 0

                        timeStamp = currentTimeMillis
                    } else {

                        tmpSpeed += speed

                    }

                }

                override fun onDownloadSuccess(filePath: File) {
                    currentBean?.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal

                    downloadTasks.remove(url)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                    if (filePath.isApkFile()) {
                        filePath.installApk(this@DownloadService)
                    }
                }

                override fun onDownloadFail(msg: String) {

                    if (currentBean != null && currentBean.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {

                        return

                    } else {

                        currentBean?.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal

                    }

                    downloadTasks.remove(url)

                    RxBus.postEvent(DownloadStateEvent(currentBean))

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                }

                override fun onCancel() {

                    downloadTasks.remove(url)

                    currentBean?.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal

                    DBManager.getDaoSession()!!.downloadFileBeanDao.update(currentBean)

                    checkWaitingTask()

                    RxBus.postEvent(DownloadStateEvent(currentBean))
                }

            })
        }
    }

    /**
     * Starts only the first row the query returns with state WAITTODOWNLOAD. The query has no
     * ordering, and download itself enforces the task limit.
     */
    private fun checkWaitingTask() {

        val daoSession = DBManager.getDaoSession()!!

        val waitingList = daoSession.downloadFileBeanDao.queryBuilder()
                .where(DownloadFileBeanDao.Properties.State.eq(DownloadFileBeanState.WAITTODOWNLOAD.ordinal))
                .list()

        if (waitingList.isNotEmpty()) {

            val url = waitingList[0].url

            val downloadName = waitingList[0].downloadName

            download(url, downloadName, waitingList[0].thumbnail)

        }
    }

    /**
     * An existing row for the url is returned as it is, whatever its state. When no row exists,
     * the name falls back to the file name in the url.
     */
    private fun generateDownloadFileBean(url: String, name: String?, thumbnail: String?): DownloadFileBean {

        val tmpName = name ?: url.getUrlFileName()

        val currentBean = findDownloadFileBeanByUrl(url)

        if (currentBean != null) {
            return currentBean
        }

        AppSettings.setDownloadNotifyShow(true)

        val daoSession = DBManager.getDaoSession()!!

        // Hashing the current time together with the url's file name gives each new download a
        // distinct local name. The extension is taken from the url.
        val fileName = (System.currentTimeMillis().toString() + url.getUrlFileName()).encryptMd5(true)

        val filePathName = FileManager.getFingerFileDir() + fileName + "." + url.getUrlFileName().extensionFromFilePath()

        val newBean = DownloadFileBean()

        newBean.url = url
        newBean.thumbnail = thumbnail
        newBean.downloadName = tmpName
        newBean.localPath = filePathName
        newBean.state = DownloadFileBeanState.WAITTODOWNLOAD.ordinal
        newBean.createDateTimeStamp = System.currentTimeMillis()

        daoSession.downloadFileBeanDao.insert(newBean)

        // The row is read back by url after the insert, so the caller gets the bean as stored by
        // the DAO.
        return findDownloadFileBeanByUrl(url)!!
    }

    /**
     * Returns the first row whose url matches, or null when there is none. Every lookup by url in
     * this service goes through here.
     */
    private fun findDownloadFileBeanByUrl(url: String): DownloadFileBean? {

        val daoSession = DBManager.getDaoSession()!!

        val result = daoSession.downloadFileBeanDao.queryBuilder()
                .where(DownloadFileBeanDao.Properties.Url.eq(url))
                .list()

        if (result.isNotEmpty()) {
            return result[0]
        }

        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
