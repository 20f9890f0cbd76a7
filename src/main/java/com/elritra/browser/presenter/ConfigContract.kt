/*
 * Declares the three configuration fetches a presenter must offer, with no view callbacks.
 */
package com.elritra.browser.presenter

class ConfigContract {
    interface Presenter {
        fun getConfigParams()

        fun getWebAdBlocker()

        fun getWebForbidden()
    }
}
