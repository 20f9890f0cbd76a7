package com.elritra.browser.presenter

class CheckUpdateContract {
    interface Presenter {
        fun checkUpdate()
    }

    interface View {
        fun checkUpdateStart()

        /**
         * The request itself failed (network or server status).
         */
        fun checkUpdateFail(status: String, msg: String)

        /**
         * The server has no newer version, or its answer could not be read.
         */
        fun currentIsNew()

        fun findNewVersion(forceUpdate: Boolean, versionName: String, apkUrl: String, content: String)
    }
}
