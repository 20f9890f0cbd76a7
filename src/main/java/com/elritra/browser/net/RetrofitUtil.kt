/*
 * Builds Retrofit instances over two OkHttp clients. The API client rewrites each request's
 * scheme, host and port to a server stored in preferences, when one is set. Download Retrofits get
 * a fresh client that wraps every response body, so a DownloadProgressListener hears the
 * cumulative bytes and the size of each read. Both clients come from downloadClient.
 */
package com.elritra.browser.net

import android.content.Context
import com.elritra.browser.app.FingerApp
import com.elritra.browser.net.download.DownloadProgressListener
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object RetrofitUtil {

    /**
     * When the preference api_server (file fingerBrowser) holds an address such as
     * http://127.0.0.1:8080, every API request goes there with its path and query kept.
     */
    private val serverSetting = Interceptor { chain ->
        val request = chain.request()
        // The preference is read on every request, so a changed server applies to the next call
        // without rebuilding the client.
        val server = FingerApp.instance.getSharedPreferences("fingerBrowser", Context.MODE_PRIVATE)
                .getString("api_server", null)
        // An empty value or one HttpUrl cannot parse gives null, and the request then goes out
        // unchanged.
        val base = if (server.isNullOrEmpty()) null else HttpUrl.parse(server)
        if (base == null) {
            chain.proceed(request)
        } else {
            val url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    private val downloadClient = OkHttpClient()

    /**
     * newBuilder shares downloadClient's connection pool and dispatcher and adds the rewrite, so
     * downloads skip the server setting.
     */
    private val apiClient = downloadClient.newBuilder().addInterceptor(serverSetting).build()

    fun getApiRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(apiClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /**
     * Downloads go to the URL given; the listener hears every read of the response body.
     */
    fun getDownloadRetrofit(baseUrl: String, listener: DownloadProgressListener): Retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(downloadClient.newBuilder().addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // Swapping the body in the network interceptor means the caller reads through
                // ProgressResponseBody and each read is reported.
                response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
            }.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    private class ProgressResponseBody(private val body: ResponseBody, private val listener: DownloadProgressListener) : ResponseBody() {
        private val source: BufferedSource = Okio.buffer(object : ForwardingSource(body.source()) {
            private var totalRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // End of stream returns -1 and is not reported. Example: reads of 8192 then 4000
                // bytes report progress 8192 and 12192 against the same content length, and speeds
                // of 8192 and 4000.
                if (read > 0) {
                    totalRead += read
                    listener.onProgress(totalRead, body.contentLength())
                    listener.onNetSpeed(read)
                }
                return read
            }
        })

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
