/*
 * Builds Retrofit IApi services on ApiClient and subscribes Observables on the io scheduler. One
 * builder is plain and the other hands a DownloadProgressListener to RetrofitUtil. Response bodies
 * reach the observer on the Android main thread, while file responses are also observed on an io
 * thread.
 */
package com.elritra.browser.extensions

import com.elritra.browser.api.IApi
import com.elritra.browser.api.ApiClient
import com.elritra.browser.net.RetrofitUtil
import com.elritra.browser.net.download.DownloadProgressListener
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Each call asks RetrofitUtil for a retrofit instance and creates a new IApi proxy, and the
 * ApiClient receiver itself is never read.
 */
fun ApiClient.api(): IApi = RetrofitUtil.getApiRetrofit("http://api.browser.example/").create(IApi::class.java)

fun ApiClient.download(downloadProgressListener: DownloadProgressListener): IApi = RetrofitUtil.getDownloadRetrofit("http://api.browser.example/",downloadProgressListener).create(IApi::class.java)

fun Observable<ResponseBody>.observeData(observer: Observer<ResponseBody>){
    subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(observer)
}

fun Observable<Response<ResponseBody>>.observeFile(observer: Observer<Response<ResponseBody>>){
    // Observer callbacks run on an io thread, so they must not touch views directly.
    subscribeOn(Schedulers.io()).
            observeOn(Schedulers.io()).
            subscribe(observer)
}
