/*
 * Wraps a view added through a WindowManager. Setting x or y writes the layout params and calls
 * updateViewLayout right away to move the view on screen. Reading x or y returns the stored params
 * values.
 */
package com.elritra.browser.widget.player

import android.view.View
import android.view.WindowManager

class PlayerWindowWrapper(
    private val mWindowMnager: WindowManager, private val mWindowParams: WindowManager.LayoutParams,
    var mView: View
) {


    var x: Int
        get() {
            return mWindowParams.x
        }
        set(value) {
            mWindowParams.x = value
            mWindowMnager.updateViewLayout(mView, mWindowParams)
        }

    var y: Int
        get() {
            return mWindowParams.y
        }
        set(value) {
            mWindowParams.y = value
            mWindowMnager.updateViewLayout(mView, mWindowParams)
        }
}
