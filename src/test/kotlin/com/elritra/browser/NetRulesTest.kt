package com.elritra.browser

import com.elritra.browser.TestSupport.waitUntil
import com.elritra.browser.api.ApiClient
import com.elritra.browser.app.FingerApp
import com.elritra.browser.net.CommonObserver
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** The rules the jobs rest on: how CommonObserver reads each kind of answer, and how a request fails. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {

    /** "ok:<text>" or "fail:<code>:<message>", as the observer of [type] hands it on. */
    private class Got(type: Int) : CommonObserver(type) {
        var result: String? = null
        override fun onSuccess(retString: String) { result = "ok:$retString" }
        override fun onFailure(errorCode: String, error: String) { result = "fail:$errorCode:$error" }
    }

    private fun call(type: Int, request: (Got) -> Unit): String {
        val got = Got(type)
        var thrown: Throwable? = null
        // an observer that throws would reach the app's crash handler, which ends the JVM
        RxJavaPlugins.setErrorHandler { thrown = it }
        request(got)
        waitUntil("the answer") { got.result != null || thrown != null }
        thrown?.let { throw it }
        return got.result!!
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun read(type: Int, body: String) = Got(type).apply { onNext(ResponseBody.create(null, body)) }.result!!

    @Test
    fun commonObserverReadsEachKindOfAnswer() {
        TestSupport.serve()
        val api = ApiClient()
        // plain body: handed on whole
        assertTrue(call(CommonObserver.DT_SERVER_TYPE_1) { api.getWebsite(it) }.startsWith("ok:{\"moreLink\""))
        // {error, status, results}: the results
        assertTrue(call(CommonObserver.DT_SERVER_TYPE_2) { api.getWeatherByLocation("39.9,116.4", it) }
            .startsWith("ok:[{\"currentCity\":\"北京\""))
        // {code, msg, data}: the data
        assertEquals("ok:{\"admob\":\"ca-app-pub-0000000000000000~0000000000\",\"pauseType\":1,\"AndroidBaiduTN\":\"1019026a\"," +
            "\"AndroidYoumeng\":\"30\"}", call(CommonObserver.DT_SERVER_TYPE_3) { api.getConfigParams(it) })
        // raw string: as it came, code and all
        assertTrue(call(CommonObserver.DT_STRING) { api.checkUpdate(it) }.startsWith("ok:{\"code\":\"10000\""))
    }

    @Test
    fun commonObserverFailPaths() {
        TestSupport.serve()
        val api = ApiClient()
        // a harmless mistake: the server refuses hot words asked without the device code, with a whole-body code
        assertEquals("fail:-2:missing params", call(CommonObserver.DT_SERVER_TYPE_1) { api.getHotWord("", it) })
        assertEquals("fail:-5:server souce res not found", read(CommonObserver.DT_SERVER_TYPE_1, "-5"))
        // error codes
        assertEquals("fail:-3:No result available", call(CommonObserver.DT_SERVER_TYPE_2) { api.getWeatherByLocation("火星", it) })
        assertEquals("fail:10001:bad timestamp", call(CommonObserver.DT_SERVER_TYPE_3) { api.getWebForbidden("soon", it) })
        // bad JSON
        assertEquals("fail:-404:json exception", read(CommonObserver.DT_SERVER_TYPE_2, "<html>busy</html>"))
        assertEquals("fail:-404:json exception", read(CommonObserver.DT_SERVER_TYPE_3, "{\"code\":"))
        // a transport error: nothing listens at the server's address
        val closed = ServerSocket(0).use { it.localPort }
        FingerApp.instance.getSharedPreferences("fingerBrowser", 0).edit().putString("api_server", "http://127.0.0.1:$closed").commit()
        assertTrue(call(CommonObserver.DT_SERVER_TYPE_3) { api.getConfigParams(it) }.startsWith("fail:-100:Failed to connect"))
    }
}
