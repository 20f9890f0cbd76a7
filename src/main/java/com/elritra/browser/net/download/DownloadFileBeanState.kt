/*
 * Lists the five download states in the order that gives each its stored number, from
 * WAITTODOWNLOAD as 0 to DOWNLOADSUCCESS as 4.
 */
package com.elritra.browser.net.download

/**
 * 下载状态。DownloadFileBean.state 存的是 ordinal，所以顺序不能改。
 */
enum class DownloadFileBeanState {
    WAITTODOWNLOAD,
    DOWNLOADING,
    PAUSEDOWNLOAD,
    DOWNLOADFAIL,
    DOWNLOADSUCCESS
}
