/*
 * Wraps the Retrofit interface returned by api() so each server call is subscribed with the
 * caller's CommonObserver, and adds file downloads on top. Plain requests pass their arguments
 * straight through. downloadResumable streams one response into a file, appending when it starts
 * from a byte offset. downloadWhole fetches an m3u8 playlist, rewrites it to name numbered local
 * segments, then fetches the segments one after another, each save starting the next request.
 * Start, progress, speed, success, failure and cancellation go to the caller's DownloadCallback.
 */
package com.elritra.browser.api

import com.elritra.browser.app.FingerApp
import com.elritra.browser.extensions.api
import com.elritra.browser.extensions.download
import com.elritra.browser.extensions.getAppVersionName
import com.elritra.browser.extensions.getFileName
import com.elritra.browser.extensions.observeData
import com.elritra.browser.extensions.observeFile
import com.elritra.browser.net.CommonFileObserver
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.download.DownloadCallback
import com.elritra.browser.net.download.DownloadProgressListener
import io.reactivex.disposables.Disposable
import okhttp3.HttpUrl
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ApiClient {

    // The server compares the version sent with its latest one
    fun checkUpdate(observer: CommonObserver) {
        val app = FingerApp.instance
        api().checkUpdate(app.packageName, app.getAppVersionName()).observeData(observer)
    }

    fun getConfigParams(observer: CommonObserver) = api().getConfigParams().observeData(observer)

    fun getWebAdBlocker(observer: CommonObserver) = api().getWebAdBlocker().observeData(observer)

    fun getWebForbidden(timestamp: String, observer: CommonObserver) = api().getWebForbidden(timestamp).observeData(observer)

    fun getHotWord(code: String, observer: CommonObserver) = api().getHotWord(code).observeData(observer)

    fun getSection(observer: CommonObserver) = api().getSection().observeData(observer)

    fun getRecommendWebsite(observer: CommonObserver) = api().getRecommendWebsite().observeData(observer)

    fun getWebsite(observer: CommonObserver) = api().getWebsite().observeData(observer)

    fun getHomeBookmark(observer: CommonObserver) = api().getHomeBookmark().observeData(observer)

    fun getNewsCategory(observer: CommonObserver) = api().getNewsCategory().observeData(observer)

    fun getNews(category: String, startKey: String, newKey: String, index: Int, size: Int, observer: CommonObserver) =
            api().getNews(category, startKey, newKey, index, size).observeData(observer)

    fun getWeatherByLocation(location: String, observer: CommonObserver) = api().getWeatherByLocation(location).observeData(observer)

    fun getWeatherByIp(ip: String, observer: CommonObserver) = api().getWeatherByIp(ip).observeData(observer)

    /**
     * The fixed "cb" is sent as the JSONP callback name, so the body comes back wrapped in cb(...)
     * rather than as bare JSON.
     */
    fun getSearchSuggestion(keyword: String, observer: CommonObserver) = api().getSearchSuggestion(keyword, "cb").observeData(observer)

    fun createUserAccount(snsId: String, snsPlatform: String, nickName: String, photo: String, email: String, mobile: String,
                          sex: String, age: String, observer: CommonObserver) =
            api().createUserAccount(snsId, snsPlatform, nickName, photo, email, mobile, sex, age).observeData(observer)

    fun operateBrowserData(url: String, body: RequestBody, observer: CommonObserver) = api().operateBrowserData(url, body).observeData(observer)

    fun syncCloudData(url: String, body: RequestBody, observer: CommonObserver) = api().syncCloudData(url, body).observeData(observer)

    /**
     * Asks for the bytes from startPos on and appends them to filePath.
     */
    fun downloadResumable(startPos: Long, url: String, filePath: String, callback: DownloadCallback) {
        // A positive startPos opens the file in append mode so new bytes follow those already on
        // disk; startPos 0 truncates the file and writes from the beginning.
        val observer = object : FileObserver(callback) {
            override fun save(body: ResponseBody) {
                FileOutputStream(filePath, startPos > 0).use { body.byteStream().copyTo(it) }
                callback.onDownloadSuccess(File(filePath))
            }
        }
        callback.onDownloadStart(observer)
        // The Range header asks from startPos to the end, e.g. startPos 1024 sends "bytes=1024-";
        // byte progress is reported because this is a single body.
        download(listener(callback, true)).downloadResumable("bytes=$startPos-", url).observeFile(observer)
    }

    /**
     * Fetches an m3u8 playlist, then its segments one by one into the folder named after filePath.
     * The playlist kept at filePath names the local segments; segments already there are not fetched again.
     */
    fun downloadWhole(url: String, filePath: String, callback: DownloadCallback) {
        // The segment folder sits beside filePath and is named by getFileName() of it, while the
        // rewritten playlist stays at filePath itself.
        val dir = File(File(filePath).parent, filePath.getFileName()) // the folder DownloadService and DownloadAdapter look in
        val observer = object : FileObserver(callback) {
            override fun save(body: ResponseBody) {
                // The whole playlist is read into memory; every non-blank line not starting with #
                // is a segment URI, kept in playlist order.
                val lines = body.string().lines()
                val segments = lines.filter { it.isNotBlank() && !it.startsWith("#") }
                var n = 0
                dir.mkdirs()
                // Tag and blank lines are kept, and each segment line becomes dirName/n.ts in
                // turn. The test here matches the filter above, so the k-th rewritten line names
                // the file that downloadSegment writes for segments[k], e.g. the third URI becomes
                // dirName/2.ts.
                File(filePath).writeText(lines.joinToString("\n") {
                    if (it.isNotBlank() && !it.startsWith("#")) "${dir.name}/${n++}.ts" else it
                })
                // Segment fetching starts from index 0 right after the playlist is saved; the
                // playlist URL is asserted parseable because segment URIs are resolved against it.
                downloadSegment(HttpUrl.parse(url)!!, segments, 0, dir, filePath, callback)
            }
        }
        callback.onDownloadStart(observer)
        // Byte progress is switched off here because downloadSegment reports progress as a count
        // of finished segments.
        download(listener(callback, false)).downloadWhole(url).observeFile(observer)
    }

    /**
     * Fetches one segment per call, starting at the first missing index from from onward. Each
     * finished save calls this again with the next index. The chain ends with onDownloadSuccess
     * once every segment file exists.
     */
    private fun downloadSegment(playlistUrl: HttpUrl, segments: List<String>, from: Int, dir: File, filePath: String,
                                callback: DownloadCallback) {
        var i = from
        // Skips segments whose .ts file already exists, so a restarted download resumes; e.g. with
        // 0.ts and 1.ts on disk and from 0, index becomes 2.
        while (i < segments.size && File(dir, "$i.ts").exists()) i++
        val index = i
        // Progress is counted in segments: with 10 segments and index 2 the callback receives 2 of
        // 10.
        callback.onProgressChanged(index.toLong(), segments.size.toLong())
        // Also reached at once for a playlist with no segment lines, where size is 0.
        if (index == segments.size) {
            callback.onDownloadSuccess(File(filePath))
            return
        }
        val observer = object : FileObserver(callback) {
            override fun save(body: ResponseBody) {
                val part = File(dir, "$index.part")
                // The body goes to index.part and is renamed to index.ts only after the copy
                // finishes, so an interrupted segment never passes the existence check above.
                part.outputStream().use { body.byteStream().copyTo(it) }
                part.renameTo(File(dir, "$index.ts"))
                downloadSegment(playlistUrl, segments, index + 1, dir, filePath, callback)
            }
        }
        // The caller receives the observer of the current segment request, replacing the one it
        // held for the previous request.
        callback.onUpdateObserver(observer)
        // segments[index] is resolved against the playlist URL, so a relative segment name is
        // fetched from the playlist's directory.
        download(listener(callback, false)).downloadWhole(playlistUrl.resolve(segments[index]).toString()).observeFile(observer)
    }

    /**
     * With reportProgress false, byte progress is dropped so only segment counts reach the
     * callback; network speed is passed on in both cases.
     */
    private fun listener(callback: DownloadCallback, reportProgress: Boolean) = object : DownloadProgressListener {
        override fun onProgress(currentSize: Long, totalSize: Long) {
            if (reportProgress) callback.onProgressChanged(currentSize, totalSize)
        }

        override fun onNetSpeed(bytes: Long) = callback.onNetSpeedChanged(bytes)
    }

    /**
     * Base observer for download responses. It remembers its Disposable and saves the body through
     * the subclass's save. It turns an IOException thrown during saving into a failure, and
     * reports failures only while the subscription is not disposed.
     */
    private abstract class FileObserver(private val callback: DownloadCallback) : CommonFileObserver() {
        private var disposable: Disposable? = null

        abstract fun save(body: ResponseBody)

        override fun onSubscribe(disposable: Disposable) {
            super.onSubscribe(disposable)
            this.disposable = disposable
        }

        override fun onData(body: ResponseBody?) {
            try {
                // The body is asserted non-null; use closes it whether save returns normally or
                // throws.
                body!!.use { save(it) }
            } catch (e: IOException) {
                // Only IOException is caught here; the call relies on onFailure's default
                // errorCode.
                onFailure(error = e.toString())
            }
        }

        /**
         * A failure after disposal is dropped so a cancelled download reports only onCancel;
         * before onSubscribe the disposable is null and the failure is reported.
         */
        override fun onFailure(errorCode: String, error: String) {
            // A pause breaks the read too: cancelObserve has already called onCancel
            if (disposable?.isDisposed != true) callback.onDownloadFail(error)
        }

        override fun onCancel() = callback.onCancel()
    }
}
