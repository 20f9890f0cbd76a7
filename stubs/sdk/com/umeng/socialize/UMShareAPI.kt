// Stand-in for the Umeng social SDK (com.umeng.socialize: UMShareAPI, UMAuthListener, UMShareListener,
// ShareAction), which no registry serves. There is no QQ or WeChat here: sign-in answers with the account a run
// or test sets with UMShareAPI.setAccount (cancel when none is set); a share is recorded in ShareAction.shared
// and answered with success.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

interface UMAuthListener {
    fun onStart(platform: SHARE_MEDIA)
    fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>)
    fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable)
    fun onCancel(platform: SHARE_MEDIA, action: Int)
}

interface UMShareListener {
    fun onStart(platform: SHARE_MEDIA)
    fun onResult(platform: SHARE_MEDIA)
    fun onError(platform: SHARE_MEDIA, t: Throwable)
    fun onCancel(platform: SHARE_MEDIA)
}

class UMShareAPI private constructor() {

    /** Answers with the profile of the account set for [platform] (uid, name, iconurl, gender, ...). */
    fun getPlatformInfo(activity: Activity, platform: SHARE_MEDIA, listener: UMAuthListener?) {
        listener?.onStart(platform)
        val account = accounts[platform]
        if (account == null) {
            listener?.onCancel(platform, ACTION_GET_PROFILE)
        } else {
            authorized.add(platform)
            listener?.onComplete(platform, ACTION_GET_PROFILE, HashMap(account))
        }
    }

    /** Revokes the app's authorization on [platform]. */
    fun deleteOauth(activity: Activity, platform: SHARE_MEDIA, listener: UMAuthListener?) {
        authorized.remove(platform)
        listener?.onComplete(platform, ACTION_DELETE, emptyMap())
    }

    companion object {
        const val ACTION_DELETE = 1
        const val ACTION_GET_PROFILE = 2
        private val instance = UMShareAPI()
        private val accounts = HashMap<SHARE_MEDIA, Map<String, String>>()

        /** Platforms the app holds an authorization on. */
        @JvmStatic
        val authorized: MutableSet<SHARE_MEDIA> = HashSet()

        @JvmStatic
        fun get(context: Context): UMShareAPI = instance

        /** The account the user signs in with on [platform]; null: the user cancels. */
        @JvmStatic
        fun setAccount(platform: SHARE_MEDIA, profile: Map<String, String>?) {
            if (profile == null) accounts.remove(platform) else accounts[platform] = profile
        }
    }
}

class ShareAction(private val activity: Activity) {
    private var platform: SHARE_MEDIA? = null
    private var web: UMWeb? = null
    private var callback: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }
    fun withMedia(web: UMWeb) = apply { this.web = web }
    fun setCallback(callback: UMShareListener?) = apply { this.callback = callback }

    fun share() {
        val p = platform ?: return
        callback?.onStart(p)
        shared.add(Shared(p, web?.title, web?.description, web?.url, web?.thumb != null))
        callback?.onResult(p)
    }

    data class Shared(val platform: SHARE_MEDIA, val title: String?, val description: String?, val url: String?, val hasThumb: Boolean)

    companion object {
        /** Every share made, in order. */
        @JvmStatic
        val shared: MutableList<Shared> = ArrayList()
    }
}
