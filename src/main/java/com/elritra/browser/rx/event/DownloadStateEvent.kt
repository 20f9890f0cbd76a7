package com.elritra.browser.rx.event

import com.elritra.browser.db.bean.DownloadFileBean

/**
 * 下载状态或进度变化
 */
class DownloadStateEvent(val downloadFile: DownloadFileBean?)
