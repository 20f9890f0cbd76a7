/*
 * Wraps the social SDK for two tasks. One is fetching a user's profile on a platform, with the
 * result passed on through ShareListener. The other is sharing a web page with an optional
 * thumbnail. Both need an Activity. Share results are not returned to the caller; one shared
 * listener only logs them.
 */
package com.elritra.browser.manager

import android.app.Activity
import android.graphics.Bitmap
import com.elritra.browser.extensions.kingLog
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

/**
 * Description: 友盟第三方登录与分享
 */
object ShareManager {

    /**
     * The caller's view of an authorization. It receives a copy of the profile map or the SDK's
     * action code with a message.
     */
    interface ShareListener {
        fun onSuccess(data: MutableMap<String, String>)
        fun onError(code: Int, message: String)
        fun onCancel()
    }

    /**
     * 授权并获取用户资料（uid, name, iconurl, gender ...）
     */
    fun authorize(activity: Activity, platform: SHARE_MEDIA, listener: ShareListener) {
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA) {}

            override fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>) {
                // toMutableMap copies the SDK map, so the listener may change its copy freely.
                listener.onSuccess(data.toMutableMap())
            }

            override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
                // The SDK's action code is passed on as the error code. A throwable without a
                // message gives an empty string.
                listener.onError(action, t.message ?: "")
            }

            override fun onCancel(platform: SHARE_MEDIA, action: Int) {
                listener.onCancel()
            }
        })
    }

    /**
     * 分享网页
     */
    fun share(activity: Activity, platform: SHARE_MEDIA, title: String?, content: String?, url: String?, thumb: Bitmap?) {
        // A null url becomes an empty link instead of failing here.
        val web = UMWeb(url ?: "")
        web.title = title
        web.description = content
        // A thumbnail is attached only when a bitmap is given.
        thumb?.let { web.thumb = UMImage(activity, it) }
        ShareAction(activity).setPlatform(platform).withMedia(web).setCallback(shareListener).share()
    }

    /**
     * Shared by every share call. It only logs the platform and the outcome, so callers cannot
     * learn whether a share succeeded.
     */
    private val shareListener = object : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA) {}

        override fun onResult(platform: SHARE_MEDIA) {
            kingLog("share", "$platform success")
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            kingLog("share", "$platform error: ${t.message}")
        }

        override fun onCancel(platform: SHARE_MEDIA) {
            kingLog("share", "$platform cancel")
        }
    }
}
