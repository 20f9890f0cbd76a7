package com.elritra.browser.rx.event

import com.elritra.browser.db.bean.DownloadFileBean

/**
 * 下载速度，单位 KB/s
 */
class DownloadSpeedEvent(val downloadFile: DownloadFileBean?, val speed: Long)
