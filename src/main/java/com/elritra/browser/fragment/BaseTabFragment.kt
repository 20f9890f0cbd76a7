/*
 * Abstract fragment base requiring tab fragments to handle window pause and full-screen toggling.
 */
package com.elritra.browser.fragment

import androidx.fragment.app.Fragment

abstract class BaseTabFragment : Fragment() {
    abstract fun windowPause()
    abstract fun showFullScreen(fullScreen: Boolean)
}
