package com.elritra.browser.net.download

/**
 * Fed by the download client while a response body is read.
 */
interface DownloadProgressListener {
    /**
     * @param currentSize bytes read so far of this response
     * @param totalSize content length of this response, -1 when unknown
     */
    fun onProgress(currentSize: Long, totalSize: Long)

    /**
     * @param bytes bytes read since the previous call
     */
    fun onNetSpeed(bytes: Long)
}
