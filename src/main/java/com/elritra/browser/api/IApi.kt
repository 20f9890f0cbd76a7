/*
 * Declares the Retrofit endpoints the app calls. Most return an RxJava Observable of the raw
 * ResponseBody, leaving parsing to the observers. The two download calls instead return the full
 * Response and are marked @Streaming, so the body is read as it arrives rather than buffered
 * whole. Relative paths resolve against the Retrofit base URL, while the @Url methods take an
 * address chosen by the caller.
 */
package com.elritra.browser.api

import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface IApi {
    @GET("browser/update")
    fun checkUpdate(@Query("package") packageName: String, @Query("v") versionName: String): Observable<ResponseBody>

    @GET("browser/config")
    fun getConfigParams(): Observable<ResponseBody>

    @GET("browser/adblock")
    fun getWebAdBlocker(): Observable<ResponseBody>

    @GET("browser/forbidden")
    fun getWebForbidden(@Query("timestamp") timestamp: String): Observable<ResponseBody>

    @GET("browser/hotword")
    fun getHotWord(@Query("code") code: String): Observable<ResponseBody>

    @GET("browser/section")
    fun getSection(): Observable<ResponseBody>

    @GET("browser/recommend")
    fun getRecommendWebsite(): Observable<ResponseBody>

    @GET("browser/website")
    fun getWebsite(): Observable<ResponseBody>

    @GET("browser/homebookmark")
    fun getHomeBookmark(): Observable<ResponseBody>

    @GET("news/category")
    fun getNewsCategory(): Observable<ResponseBody>

    /**
     * index and size are sent as numeric query values; startKey and newKey are passed through
     * unchanged.
     */
    @GET("news/list")
    fun getNews(@Query("category") category: String, @Query("startKey") startKey: String, @Query("newKey") newKey: String,
                @Query("index") index: Int, @Query("size") size: Int): Observable<ResponseBody>

    /**
     * location: "lat,lng" or a city name; empty asks by the caller's address.
     */
    @GET("weather")
    fun getWeatherByLocation(@Query("location") location: String): Observable<ResponseBody>

    /**
     * Shares the weather path with getWeatherByLocation but sends an ip parameter in place of
     * location.
     */
    @GET("weather")
    fun getWeatherByIp(@Query("ip") ip: String): Observable<ResponseBody>

    /**
     * Answers JSONP: cb({"s":[...]});
     */
    @GET("su")
    fun getSearchSuggestion(@Query("wd") keyword: String, @Query("cb") callback: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("user/create")
    fun createUserAccount(@Field("snsid") snsId: String, @Field("pt") snsPlatform: String, @Field("nickname") nickName: String,
                          @Field("photo") photo: String, @Field("email") email: String, @Field("mobile") mobile: String,
                          @Field("sex") sex: String, @Field("age") age: String): Observable<ResponseBody>

    /**
     * The body is sent as given with its own content type, and url takes the place of a fixed
     * path.
     */
    @POST
    fun operateBrowserData(@Url url: String, @Body body: RequestBody): Observable<ResponseBody>

    @POST
    fun syncCloudData(@Url url: String, @Body body: RequestBody): Observable<ResponseBody>

    /**
     * range is sent as the Range header, e.g. "bytes=1024-" as built by
     * ApiClient.downloadResumable.
     */
    @Streaming
    @GET
    fun downloadResumable(@Header("Range") range: String, @Url url: String): Observable<Response<ResponseBody>>

    @Streaming
    @GET
    fun downloadWhole(@Url url: String): Observable<Response<ResponseBody>>
}
