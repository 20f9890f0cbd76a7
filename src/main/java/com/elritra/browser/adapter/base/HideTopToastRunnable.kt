/*
 * Posted by CommonRecyclerAdapter to hide its prompt header. It plays the view's hide animation
 * and removes the adapter's header only once that animation ends. With a null view it does
 * nothing.
 */
package com.elritra.browser.adapter.base

import android.animation.Animator
import android.widget.TextView
import com.elritra.browser.extensions.toggleAnim

class HideTopToastRunnable<T>(private val textView: TextView?, private val adapter: CommonRecyclerAdapter<T>) :
    Runnable {
    override fun run() {
        if (textView != null) {
            textView.toggleAnim(false, object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    adapter.removeHeaderView()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }
}
