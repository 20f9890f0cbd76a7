package com.elritra.browser.net.download

import com.elritra.browser.net.CommonFileObserver
import java.io.File

interface DownloadCallback {
    /**
     * Called before the request is sent, with the observer that cancelObserve pauses.
     */
    fun onDownloadStart(commonFileObserver: CommonFileObserver)

    /**
     * Called when the next request of the same download (an m3u8 segment) takes over.
     */
    fun onUpdateObserver(commonFileObserver: CommonFileObserver)

    /**
     * Bytes of the current request (resumable), or segments done of all segments (m3u8).
     */
    fun onProgressChanged(currentSize: Long, totalSize: Long)

    /**
     * Bytes read since the previous call.
     */
    fun onNetSpeedChanged(speed: Long)

    fun onDownloadSuccess(filePath: File)

    fun onDownloadFail(msg: String)

    /**
     * Called after cancelObserve has stopped the request.
     */
    fun onCancel()
}
