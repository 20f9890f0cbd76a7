/*
 * Turns each response body from an RxJava stream into one onSuccess or onFailure call, decoding it
 * according to the format chosen at construction. Each onNext reads the body as a string once. The
 * text is then compared with server return codes, parsed with Gson into a wrapper whose status
 * field decides the outcome, or passed through untouched. Subclasses supply only the two
 * callbacks, and onError routes stream errors to onFailure with the default code.
 */
package com.elritra.browser.net

import com.google.gson.JsonSyntaxException
import com.elritra.browser.constant.ServerRetCode
import com.elritra.browser.data.RetDataType_2
import com.elritra.browser.data.RetDataType_3
import com.elritra.browser.extensions.kingLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody

/**
 * dataType defaults to DT_SERVER_TYPE_1; any value other than the first three constants falls to
 * the pass-through branch.
 */
abstract class CommonObserver @JvmOverloads constructor(private val dataType: Int = DT_SERVER_TYPE_1) :
    Observer<ResponseBody> {
    private val tag: String

    companion object {
        val DT_SERVER_TYPE_1 = 101
        val DT_SERVER_TYPE_2 = 102
        val DT_SERVER_TYPE_3 = 103
        val DT_SERVER_TYPE_4 = 104
        val DT_STRING = 105
    }

    init {
        tag = CommonObserver::class.java.simpleName
    }

    /**
     * Receives the raw body text for format 1 and the pass-through branch, and the extracted
     * results or data field for formats 2 and 3.
     */
    protected abstract fun onSuccess(retString: String)
    protected abstract fun onFailure(errorCode: String = "-100", error: String)

    override fun onSubscribe(d: Disposable) {}
    override fun onComplete() {}
    override fun onNext(responseBodyResponse: ResponseBody) {
        if (dataType == DT_SERVER_TYPE_1) {
            // string() consumes the body, so each branch reads it exactly once.
            val retString = responseBodyResponse.string()
            // Format 1 treats the whole body as either a return code or a payload: any text equal
            // to none of the listed codes counts as success.
            when (retString) {
                ServerRetCode.RTCODE_EMPTY -> {
                    onFailure(ServerRetCode.RTCODE_EMPTY, "Null or \"\"")
                    kingLog(tag, "Null or \"\"")
                }
                ServerRetCode.RTCODE_PARAMSERROR -> {
                    onFailure(ServerRetCode.RTCODE_PARAMSERROR, "missing params")
                    kingLog(tag, "missing params")
                }
                ServerRetCode.RTCODE_NETWORDERROR -> {
                    onFailure(ServerRetCode.RTCODE_NETWORDERROR, "network out age")
                    kingLog(tag, "network out age")
                }
                ServerRetCode.RTCODE_SERVERBUSY -> {
                    onFailure(ServerRetCode.RTCODE_SERVERBUSY, "server is busy")
                    kingLog(tag, "server is busy")
                }
                ServerRetCode.RTCODE_SERVERRESNOTFOUND -> {
                    onFailure(ServerRetCode.RTCODE_SERVERRESNOTFOUND, "server souce res not found")
                    kingLog(tag, "server souce res not found")
                }
                ServerRetCode.RTCODE_ERROR -> {
                    onFailure(ServerRetCode.RTCODE_ERROR, "server interface error")
                    kingLog(tag, "server interface error")
                }
                else -> {
                    onSuccess(retString)
                    kingLog(tag, retString)
                }
            }
        } else if (dataType == DT_SERVER_TYPE_2) {
            val retString = responseBodyResponse.string()
            try {
                var retBean: RetDataType_2 =
                        GsonProvider.gson?.fromJson(retString, RetDataType_2::class.java) ?: throw JsonSyntaxException("null")
                // Any non-zero error field is a failure; for example, error 3 gives onFailure("3",
                // status).
                if (retBean.error != 0) {
                    onFailure(retBean.error.toString(), retBean.status)
                    kingLog(tag, retBean.status)
                } else {
                    onSuccess(retBean.results)
                    kingLog(tag, retBean.results)
                }
            } catch (e: JsonSyntaxException) {
                // Only malformed JSON, or an empty or "null" body, is turned into "-404" here. Other
                // exceptions from this block propagate.
                onFailure("-404", "json exception")
            }

        } else if (dataType == DT_SERVER_TYPE_3) {
            val retString = responseBodyResponse.string()
            try {
                var retBean: RetDataType_3 =
                        GsonProvider.gson?.fromJson(retString, RetDataType_3::class.java) ?: throw JsonSyntaxException("null")
                // Only code 10000 counts as success; any other value, for example 500, is reported
                // as onFailure("500", msg).
                if (retBean.code != 10000) {
                    onFailure(retBean.code.toString(), retBean.msg)
                    kingLog(tag, retBean.msg)
                } else {
                    onSuccess(retBean.data)
                    kingLog(tag, retBean.data)
                }
            } catch (e: JsonSyntaxException) {
                onFailure("-404", "json exception")
            }

        } else {
            // DT_STRING, and DT_SERVER_TYPE_4, which has no format of its own: the body as it came.
            val retString = responseBodyResponse.string()
            onSuccess(retString)
        }
    }

    override fun onError(e: Throwable) {
        // errorCode takes its default "-100", and a null message becomes the text "null" through
        // toString.
        onFailure(error = e.message.toString())
        kingLog("$tag- interface error", e.message.toString())
    }
}
