/*
 * Stores the browser's settings, cached server data and saved logins in two Android
 * SharedPreferences files through the AppSettings singleton. Public getters and setters call
 * private typed helpers that look up the file by name through getSp, write synchronously with
 * commit, and on read errors fall back to "", 0 or false. Lists are kept either as one "|"-joined
 * string or as Gson JSON built by GsonProvider, and malformed JSON yields null or an empty list.
 * The save/read*Value methods at the end use a separate common file with keys the caller supplies.
 * Every call goes through FingerApp.instance, so that instance must be set before any of these
 * methods run.
 */
package com.elritra.browser.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.elritra.browser.app.FingerApp
import com.elritra.browser.data.RecommendWebsiteData
import com.elritra.browser.data.SectionData
import com.elritra.browser.data.UserData
import com.elritra.browser.data.WebAccountData
import com.elritra.browser.data.WebData
import com.elritra.browser.data.WebForbiddenData
import com.elritra.browser.data.WebsiteData
import com.elritra.browser.db.bean.SectionBean
import com.elritra.browser.db.bean.WebsiteBean
import com.elritra.browser.net.GsonProvider
import java.util.UUID

object AppSettings {

    /**
     * Name of the main preferences file, used by every fixed-key accessor and by getSp whenever
     * the requested name is empty.
     */
    private val defaultSpName = "fingerBrowser"
    private val uuidKey = "uuid"
    private val uaKey = "userAgent"
    private val pageRecoveryKey = "pageRecovery"
    private val autoBlockWebAdKey = "autoBlockWebAd"
    private val nightModeOnKey = "nightModeOn"
    private val incognitoModeOnKey = "incognitoModeOn"
    private val graphFreeModeOnKey = "graphfreemodeOn"
    private val fullScreenModeOnKey = "fullsrceenOn"
    private val downloadNotifyShowKey = "downloadNotifyShow"
    private val syncBookmarkOnKey = "syncBookmarkOn"
    private val syncHomeBookmarkOnKey = "syncHomeBookmarkOn"
    private val syncHistoryOnKey = "syncHistoryOn"
    private val lastSyncTimeKey = "lastSyncTime"
    private val baiduKey = "baiduKey"
    private val admobKey = "admobKey"
    private val videoAdKey = "videoAdKey"
    private val umengMarkStateKey = "umengMarkState"
    //网页广告白名单
    private val webAdWhiteListKey = "webAdWhiteList"
    //网页广告黑名单
    private val webAdBlackListKey = "webAdBlackList"
    //网页广告过滤脚本
    private val jsAdBlockerKey = "jsAdBlocker"
    //默认设置的网址
    private val fingerBrowserDataKey = "fingerBrowserData"
    //用户信息
    private val userInfoKey = "userInfo"
    //分组数据
    private val cachedSectionDataKey = "cachedSectionData"
    //推荐网站数据
    private val cachedRecommendWebsiteDataKey = "cachedRecommendWebsiteData"
    //所有类别网站数据
    private val cachedWebsiteDataKey = "cachedWebsiteData"
    //web禁止访问数据
    private val forbiddenWebDataKey = "forbiddenWebData"
    //app崩溃日志
    private val crashLogKey = "crashLog"
    //是否展示过用户协议
    private val showUserAgreementDialogKey = "key_show_user_agreement_dialog"
    //隐私政策
    const val KEY_PRIVACYPOLICY = "key_privacypolicy"

    /*---------------------------------common sp----------------------------*/
    private val commonSpName = "sharkBrowserCommon"

    /**
     * A null or empty name falls back to the default file, so getSp(null) and getSp("") both open
     * the same file as getSp(defaultSpName).
     */
    private fun getSp(spName: String?): SharedPreferences {
        return if (TextUtils.isEmpty(spName)) {
            FingerApp.instance.getSharedPreferences(defaultSpName, Context.MODE_PRIVATE)
        } else {
            FingerApp.instance.getSharedPreferences(spName, Context.MODE_PRIVATE)
        }
    }

    /**
     * commit writes to disk synchronously on the calling thread and its boolean result is ignored;
     * putBoolean, putInt and clear follow the same pattern.
     */
    private fun putString(spName: String, key: String, value: String) {
        with(getSp(spName).edit()) {
            putString(key, value)
            commit()
        }
    }

    private fun putBoolean(spName: String, key: String, b: Boolean) {
        with(getSp(spName).edit()) {
            putBoolean(key, b)
            commit()
        }
    }

    private fun putInt(spName: String, key: String, value: Int) {
        with(getSp(spName).edit()) {
            putInt(key, value)
            commit()
        }
    }

    /**
     * Removes every key in the named file; an empty name clears the default file, which also drops
     * the UUID, user data and cached JSON stored there.
     */
    fun clear(spName: String) {
        with(getSp(spName).edit()) {
            clear()
            commit()
        }
    }

    /**
     * The !! holds because a non-null default is passed; any exception, such as a
     * ClassCastException when the key holds a non-string, is printed and an empty string is
     * returned.
     */
    private fun getString(spName: String?, key: String, defaultValue: String = ""): String {
        return try {
            getSp(spName).getString(key, defaultValue)!!
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * On any read exception this returns 0.
     */
    private fun getInt(spName: String?, key: String, defaultValue: Int = 0): Int {
        return try {
            getSp(spName).getInt(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * On any read exception this returns false.
     */
    private fun getBoolean(spName: String?, key: String, defaultValue: Boolean = false): Boolean {
        return try {
            getSp(spName).getBoolean(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The UUID is created on first use and then persisted, so later calls return the same value
     * until the file is cleared.
     */
    fun getUUID(): String {
        if (getString(defaultSpName, uuidKey).isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            saveUUID(uuid)
        }

        return getString(defaultSpName, uuidKey)
    }

    private fun saveUUID(uuid: String) {
        putString(defaultSpName, uuidKey, uuid)
    }

    fun setUa(ua: String) {
        putString(defaultSpName, uaKey, ua)
    }

    /**
     * Reads the key twice and returns "" when no user agent has been stored.
     */
    val ua: String get() {
        return if (getString(defaultSpName, uaKey).isEmpty()) "" else getString(defaultSpName, uaKey)
    }

    /**
     * Maps the stored user agent to a label only on an exact string match; an unset (empty) value
     * gives "Android", and any other custom string gives "".
     */
    fun getUaName(): String {
        return when (ua) {
            "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10" -> "ipad"
            "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25" -> "iphone"
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36" -> "pc"
            "" -> "Android"
            else -> ""
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isPageRecovery(): Boolean = getBoolean(defaultSpName, pageRecoveryKey, true)

    fun setPageRecovery(b: Boolean) {
        putBoolean(defaultSpName, pageRecoveryKey, b)
    }

    /**
     * Defaults to true when the key has never been written.
     */
    val isAutoBlockWebAd: Boolean get() = getBoolean(defaultSpName, autoBlockWebAdKey, true)

    fun setAutoBlockWebAd(b: Boolean) {
        putBoolean(defaultSpName, autoBlockWebAdKey, b)
    }

    /**
     * Night, incognito, graph-free, full-screen and download-notify flags all default to false.
     */
    fun isNightModeOn(): Boolean = getBoolean(defaultSpName, nightModeOnKey)

    fun setNightModeOn(b: Boolean) {
        putBoolean(defaultSpName, nightModeOnKey, b)
    }

    fun isIncognitoModeOn(): Boolean = getBoolean(defaultSpName, incognitoModeOnKey)

    fun setIncognitoModeOn(b: Boolean) {
        putBoolean(defaultSpName, incognitoModeOnKey, b)
    }

    val isGraphFreeModeOn: Boolean get() = getBoolean(defaultSpName, graphFreeModeOnKey)

    fun setGraphFreeModeOn(b: Boolean) {
        putBoolean(defaultSpName, graphFreeModeOnKey, b)
    }

    val isFullScreenModeOn: Boolean get() = getBoolean(defaultSpName, fullScreenModeOnKey)

    fun setFullScreenModeOn(b: Boolean) {
        putBoolean(defaultSpName, fullScreenModeOnKey, b)
    }

    fun isDownloadNotifyShow(): Boolean = getBoolean(defaultSpName, downloadNotifyShowKey)

    fun setDownloadNotifyShow(b: Boolean) {
        putBoolean(defaultSpName, downloadNotifyShowKey, b)
    }

    /**
     * The three sync flags default to true when unset.
     */
    val isSyncBookmarkOn: Boolean get() = getBoolean(defaultSpName, syncBookmarkOnKey, true)

    fun setSyncBookmark(b: Boolean) {
        putBoolean(defaultSpName, syncBookmarkOnKey, b)
    }

    val isSyncHomeBookmarkOn: Boolean get() = getBoolean(defaultSpName, syncHomeBookmarkOnKey, true)

    fun setSyncHomeBookmark(b: Boolean) {
        putBoolean(defaultSpName, syncHomeBookmarkOnKey, b)
    }

    val isSyncHistoryOn: Boolean get() = getBoolean(defaultSpName, syncHistoryOnKey, true)

    fun setSyncHistoryOn(b: Boolean) {
        putBoolean(defaultSpName, syncHistoryOnKey, b)
    }

    /**
     * Kept as a raw string; it reads as "" before the first sync time is stored.
     */
    var lastSyncTime: String
        get() = getString(defaultSpName, lastSyncTimeKey)
        set(time) {
            putString(defaultSpName, lastSyncTimeKey, time)
        }

    fun getBaiduKey(): String = getString(defaultSpName, baiduKey)

    fun setBaiduKey(key: String) {
        putString(defaultSpName, baiduKey, key)
    }

    fun setAdmobKey(key: String) {
        putString(defaultSpName, admobKey, key)
    }

    fun getVideoAdKey(): Int = getInt(defaultSpName, videoAdKey)

    fun setVideoAdKey(key: Int) {
        putInt(defaultSpName, videoAdKey, key)
    }

    /**
     * The list is stored as one "|"-separated string, so "a.com|b.com" gives ["a.com", "b.com"]
     * and "a.com|" gives ["a.com", ""]; an empty value returns null instead of an empty list.
     */
    fun getWebAdBlackList(): List<String>? {
        val blackString = getString(defaultSpName, webAdBlackListKey)
        if (blackString.isEmpty()) return null

        return blackString.split("|")
    }

    fun setWebAdBlackString(blackString: String) {
        putString(defaultSpName, webAdBlackListKey, blackString)
    }

    /**
     * Same encoding as the blacklist: a "|"-joined string, with an empty value mapped to null.
     */
    fun getWebAdWhiteList(): List<String>? {
        val whiteString = getString(defaultSpName, webAdWhiteListKey)
        if (whiteString.isEmpty()) return null

        return whiteString.split("|")
    }

    fun setWebAdWhiteString(whiteString: String) {
        putString(defaultSpName, webAdWhiteListKey, whiteString)
    }

    /**
     * Returns "" rather than null when no script has been stored.
     */
    fun getWebAdJsString(): String? = getString(defaultSpName, jsAdBlockerKey)

    fun setWebAdJsString(jsString: String) {
        putString(defaultSpName, jsAdBlockerKey, jsString)
    }

    /**
     * Stored JSON takes precedence; when none is stored, the bundled asset web_forbidden.txt is
     * read instead. Only JsonSyntaxException is caught and turned into an empty list, so a failure
     * opening the asset propagates to the caller.
     */
    fun getWebForbiddenList(): List<WebForbiddenData> {
        return try {
            var str = getString(defaultSpName, forbiddenWebDataKey)
            if (str.isEmpty()) {
                str = FingerApp.instance.assets.open("web_forbidden.txt").bufferedReader().use { it.readText() }
            }

            val type = object : TypeToken<List<WebForbiddenData>>() {}.type
            GsonProvider.gson?.fromJson<List<WebForbiddenData>>(
                str,
                type
            ) as List<WebForbiddenData>
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    /**
     * Merges by id: entries whose id appears in delList are dropped, stored entries that share an
     * id with addOrUpdateList are dropped, and the new items are appended. For example, stored ids
     * [1,2,3] with del [2] and add [3',4] give [1,3',4]. The whole list is written back, so the
     * first call with an empty store persists the merged asset contents.
     */
    fun updateWebForbidden(addOrUpdateList: List<WebForbiddenData>, delList: List<WebForbiddenData>) {
        val list = getWebForbiddenList()
        val forbiddenList = list.toMutableList()
        val delIds = delList.map { it.id }
        forbiddenList.removeAll { x -> delIds.contains(x.id) }
        val addIds = addOrUpdateList.map { it.id }
        forbiddenList.removeAll { x -> addIds.contains(x.id) }
        forbiddenList.addAll(addOrUpdateList)
        val json = GsonProvider.gson!!.toJson(forbiddenList)
        putString(defaultSpName, forbiddenWebDataKey, json)
    }

    /**
     * Returns null both when nothing is stored and when the JSON cannot be parsed.
     */
    fun getFingerBrowserData(): List<WebData>? {
        val str = getString(defaultSpName, fingerBrowserDataKey)
        if (str.isEmpty()) return null
        return try {
            val type = object : TypeToken<List<WebData>>() {}.type
            GsonProvider.gson?.fromJson<List<WebData>>(
                str,
                type
            ) as List<WebData>
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * Overwrites the whole stored list with the JSON of webDatas.
     */
    fun setFingerBrowserData(webDatas: List<WebData>) {
        val json = GsonProvider.gson?.toJson(webDatas).toString()
        putString(defaultSpName, fingerBrowserDataKey, json)
    }

    var umengMarkState: Int
        get() = getInt(defaultSpName, umengMarkStateKey)
        set(state) {
            putInt(defaultSpName, umengMarkStateKey, state)
        }

    /**
     * Returns null for an empty or malformed value, so "logged out" and "corrupt" look the same to
     * callers.
     */
    fun getUserData(): UserData? {
        val str = getString(defaultSpName, userInfoKey)
        if (str.isEmpty()) return null

        return try {
            GsonProvider.gson?.fromJson<UserData>(str, UserData::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * A null argument stores "", which makes the next getUserData return null.
     */
    fun setUserData(data: UserData?) {
        val str = if (data == null) ""
        else GsonProvider.gson!!.toJson(data)
        putString(defaultSpName, userInfoKey, str)
    }

    /**
     * Accounts are stored in the default file under the host string itself as the key, as a JSON
     * list.
     */
    fun getWebAccountData(host: String): List<WebAccountData> {
        if (host.isEmpty()) return emptyList()

        val str = getString(defaultSpName, host)
        if (str.isEmpty()) return emptyList()
        return try {
            val type = object : TypeToken<List<WebAccountData>>() {}.type
            GsonProvider.gson?.fromJson<List<WebAccountData>>(
                str,
                type
            ) as List<WebAccountData>
        } catch (e: JsonSyntaxException) {
            emptyList()
        }
    }

    /**
     * Keeps one entry per account name, newest first: re-saving an account removes its old entry
     * and inserts the new one at index 0, so [b, a] followed by saving a gives [a(new), b]. Empty
     * host, account or password makes the call a no-op.
     */
    fun saveWebAccountData(host: String, account: String, pwd: String) {
        if (host.isEmpty() || account.isEmpty() || pwd.isEmpty()) return

        val data = WebAccountData(account, pwd)
        val list = getWebAccountData(host)
        val accountList = list.toMutableList()
        accountList.removeAll { x -> x.account == account }
        accountList.add(0, data)

        val json = GsonProvider.gson!!.toJson(accountList)
        putString(defaultSpName, host, json)
    }

    /**
     * The cached JSON is a list of SectionData, and only the wl list of its first element is
     * returned. On malformed JSON the cache is reset to "", so the next call returns null without
     * parsing again.
     */
    fun getCachedSectionData(): List<SectionBean>? {
        val str = getString(defaultSpName, cachedSectionDataKey)
        if (str.isEmpty()) return null

        try {
            val type = object : TypeToken<List<SectionData>>() {}.type
            val sectionDatas = GsonProvider.gson?.fromJson<List<SectionData>>(str, type) as List<SectionData>
            return sectionDatas[0].wl
        } catch (e: JsonSyntaxException) {
            saveSectionData("")
        }

        return null
    }

    /**
     * Takes raw JSON as received; passing "" clears the cache.
     */
    fun saveSectionData(string: String) {
        putString(defaultSpName, cachedSectionDataKey, string)
    }

    /**
     * Same pattern as the section cache: parse a list, return the first element's lstWebSite, and
     * reset the cache to "" on a JSON syntax error.
     */
    fun getCachedRecommendWebsiteData(): List<WebsiteBean>? {
        val str = getString(defaultSpName, cachedRecommendWebsiteDataKey)
        if (str.isEmpty()) return null

        try {
            val type = object : TypeToken<List<RecommendWebsiteData>>() {}.type
            val recommendList =
                GsonProvider.gson?.fromJson<List<RecommendWebsiteData>>(
                    str,
                    type
                ) as List<RecommendWebsiteData>
            return recommendList[0].lstWebSite
        } catch (e: JsonSyntaxException) {
            saveRecommendWebsiteData("")
        }

        return null
    }

    /**
     * Takes raw JSON; "" clears the recommended-website cache.
     */
    fun saveRecommendWebsiteData(string: String) {
        putString(defaultSpName, cachedRecommendWebsiteDataKey, string)
    }

    /**
     * Parses a single WebsiteData object rather than a list; a syntax error clears the cache and
     * yields null.
     */
    val cachedWebsiteData: WebsiteData? get() {
        val str = getString(defaultSpName, cachedWebsiteDataKey)
        if (str.isEmpty()) return null

        try {
            return GsonProvider.gson?.fromJson<WebsiteData>(str, WebsiteData::class.java) as WebsiteData
        } catch (e: JsonSyntaxException) {
            saveWebsiteData("")
        }

        return null
    }

    /**
     * Takes raw JSON; "" clears the website cache.
     */
    fun saveWebsiteData(string: String) {
        putString(defaultSpName, cachedWebsiteDataKey, string)
    }

    /**
     * A per-host counter stored under the host string as the key in the default file; a null host
     * reads as 0.
     */
    fun getThirdAppSchemeForbidNumber(host: String?): Int {
        return if (host == null) 0 else getInt(defaultSpName, host)
    }

    /**
     * A read-increment-write sequence, so a stored 2 becomes 3, and an unset host becomes 1.
     */
    fun addThirdAppSchemeForbidNumber(host: String) {
        val value = getThirdAppSchemeForbidNumber(host)
        putInt(defaultSpName, host, value + 1)
    }

    /**
     * Returns "" when no crash log has been saved.
     */
    val crashLog: String get() = getString(defaultSpName, crashLogKey)

    /**
     * Replaces any previously saved log rather than appending to it.
     */
    fun saveCrashLog(log: String) {
        putString(defaultSpName, crashLogKey, log)
    }

    /**
     * Reads false until the dialog status has been recorded.
     */
    fun getShowedUserAgreementDialogStatus(): Boolean = getBoolean(defaultSpName, showUserAgreementDialogKey)

    fun setShowedUserAgreementDialogStatus(status: Boolean) {
        putBoolean(defaultSpName, showUserAgreementDialogKey, status)
    }

    //存储String类型的值
    fun saveStringValue(key: String, value: String?) {
        // A null value is ignored and leaves any existing value unchanged; non-null values go to
        // the common file, not the default one.
        value?.let { putString(commonSpName, key, it) }
    }


    //读取String类型的值
    fun readStringValue(key: String, defaultValue: String = ""): String {
        // Reads from the common file, returning defaultValue when the key is absent.
        return getString(commonSpName, key, defaultValue)
    }

    //存储布尔类型的值
    fun saveBooleanValue(key: String, value: Boolean?) {
        // A null value is ignored and any stored boolean is kept.
        value?.let { putBoolean(commonSpName, key, it) }
    }


    //读取布尔类型的值
    fun readBooleanValue(key: String, defaultValue: Boolean = false): Boolean {
        // Reads from the common file, returning defaultValue when the key is absent and false on a
        // read error.
        return getBoolean(commonSpName, key, defaultValue)
    }

    //存储整数类型的值
    fun saveIntValue(key: String, value: Int?) {
        // A null value is ignored and any stored int is kept.
        value?.let { putInt(commonSpName, key, it) }
    }


    //读取整数类型的值
    fun readIntValue(key: String, defaultValue: Int = 0): Int {
        // Reads from the common file, returning defaultValue when the key is absent and 0 on a
        // read error.
        return getInt(commonSpName, key, defaultValue)
    }
}
