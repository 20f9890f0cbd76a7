package com.elritra.browser.net

import com.elritra.browser.extensions.kingLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Sends a successful Retrofit response (status 200..299) to onData and any other status to
 * onFailure. Stream errors also go to onFailure.
 */
abstract class CommonFileObserver : Observer<Response<ResponseBody>> {
    private val tag: String = CommonFileObserver::class.java.simpleName
    private var disposable: Disposable? = null
    override fun onSubscribe(disposable: Disposable) {
        this.disposable = disposable
    }

    override fun onComplete() {}
    override fun onNext(responseBodyResponse: Response<ResponseBody>) {
        if (responseBodyResponse.isSuccessful()) {
            onData(responseBodyResponse.body())
        } else {
            // The HTTP status becomes the error code as text. For example, 404 is passed as "404",
            // together with the status message.
            onFailure(responseBodyResponse.code().toString(), responseBodyResponse.message())
        }
    }

    override fun onError(e: Throwable) {
        // errorCode falls back to "-100". A null exception message arrives as the text "null".
        onFailure(error = e.message.toString())
        kingLog(tag, e.message.toString())
    }

    /**
     * called with the body of a successful response
     * @param body response body
     */
    protected abstract fun onData(body: ResponseBody?)

    /**
     * called when the response is not successful or the stream reports an error
     * @param errorCode:error code
     * @param error:message
     */
    protected abstract fun onFailure(errorCode: String = "-100", error: String)

    /**
     * called by cancelObserve after the subscription has been disposed
     */
    protected abstract fun onCancel()

    /**
     * disposes the subscription, if any, and then calls onCancel
     */
    fun cancelObserve() {
        if (null != disposable) {
            disposable!!.dispose()
        }
        // onCancel runs even when no subscription was stored.
        onCancel()
    }
}
