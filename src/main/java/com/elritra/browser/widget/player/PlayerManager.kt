/*
 * Manages a single shared KingPlayer and records which video it is showing. A play request opens
 * the player, switches to a new video, or does nothing if that path is already showing. Control
 * clicks from IjkPlayer are passed to the optional PlayerClickCallback, with screenshots converted
 * to strings by convertToString. dismiss removes the player and resets state so the next playVideo
 * builds a fresh one; pause and resume act only while showing.
 */
package com.elritra.browser.widget.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import com.elritra.browser.extensions.convertToString
import net.telsario.videosdk.player.IjkPlayer

object PlayerManager {

    private var mVideoPath: String? = null
    private var mVideoName: String? = null
    private var mPlayer: KingPlayer? = null
    private var mShowing: Boolean = false

    /**
     * Built lazily from the first activity passed in; later calls reuse it whatever activity they
     * pass, until dismiss clears the reference.
     */
    private fun getPlayer(activity: Activity): KingPlayer {
        if (mPlayer == null) {
            mPlayer = KingPlayer(activity)
        }
        return mPlayer!!
    }

    fun isShown(): Boolean {
        return mShowing
    }

    fun playVideo(
        activity: Activity,
        videoPath: String,
        videoName: String,
        isLocal: Boolean,
        playerClickCallback: PlayerClickCallback?
    ) {
        // When already showing, only the video changes; the click listener from the first call
        // stays, so a new playerClickCallback is not used.
        if (mShowing) {
            // Asking again for the same path leaves playback untouched.
            if (mVideoPath == videoPath) {
                return
            }
            mVideoPath = videoPath
            mVideoName = videoName
            getPlayer(activity).playAnotherVideo(videoPath, videoName, isLocal)
        } else {
            mVideoPath = videoPath
            mVideoName = videoName
            getPlayer(activity).showPlayer(videoPath, videoName, isLocal, object : IjkPlayer.OnCtlClick {
                override fun onShareClick(videoUrl: String, videoName: String, screenShot: Bitmap?) {
                    playerClickCallback?.onShareClick(videoUrl, videoName, screenShot?.let {
                        it.convertToString()
                    })
                }

                override fun onDownloadClick(videoUrl: String, videoName: String, screenShot: Bitmap?) {
                    playerClickCallback?.onDownloadClick(
                        videoUrl,
                        videoName,
                        screenShot?.let { it.convertToString() })
                }

                override fun onFinishClick() {
                    dismiss()
                    playerClickCallback?.onDismiss()
                }

                // Maps isFull true to portrait and false to landscape.
                override fun onScreenToggleClick(isFull: Boolean) {
                    if (isFull) {
                        getPlayer(activity)
                            .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    } else {
                        getPlayer(activity)
                            .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    }
                }
            })
            // Set only after showPlayer returns, so later calls take the switch-video branch.
            mShowing = true
        }
    }


    fun dismiss() {
        if (mShowing) {
            mPlayer?.dismissPlayer()
            // Dropping the instance makes the next playVideo construct a new KingPlayer.
            mPlayer = null
            mVideoPath = null
            mShowing = false
        }
    }

    /**
     * Looks at the player instance, not mShowing.
     */
    fun isPlaying(): Boolean {
        return mPlayer != null && mPlayer!!.isPlaying
    }

    fun pause() {
        if (mShowing) {
            mPlayer?.pausePlayer()
        }
    }

    fun resume() {
        if (mShowing) {
            mPlayer?.resumePlayer()
        }
    }

    /**
     * Default empty bodies let implementers override only the events they need.
     */
    interface PlayerClickCallback {
        fun onShareClick(videoPath: String, videoName: String, thumbnail: String?) {}

        fun onDownloadClick(videoPath: String, videoName: String, thumbnail: String?) {}
        fun onDismiss() {}
    }
}
