/*
 * Fetches the weather by location or by IP through ApiClient and reports start, success or failure
 * to the optional view. Both methods parse the same way: the body is a JSON array whose first
 * object holds currentCity, pm25 and a weather_data array. Only the first weather_data entry is
 * mapped by Gson into WeatherData, which then gets the city and pm25. Parse errors reach the view
 * as status "-404", and request failures pass on the observer's status and message.
 */
package com.elritra.browser.presenter

import com.google.gson.JsonSyntaxException
import com.elritra.browser.api.ApiClient
import com.elritra.browser.data.WeatherData
import com.elritra.browser.net.CommonObserver
import com.elritra.browser.net.GsonProvider
import org.json.JSONArray
import org.json.JSONException

class WeatherPresenter(private val mView: WeatherContract.View? = null) : WeatherContract.Presenter {

    override fun getWeatherByLocation(location: String) {
        // The start callback fires before the request, so the view always gets it, even when the
        // request then fails.
        mView?.getWeatherStart()
        ApiClient().getWeatherByLocation(location, object : CommonObserver(CommonObserver.DT_SERVER_TYPE_2) {
            override fun onSuccess(retString: String) {
                try {
                    // Throws JSONException if the body is not an array, is empty, or lacks a key;
                    // pm25 must be a number or a numeric string.
                    val jsonObject = JSONArray(retString).getJSONObject(0)
                    val currentCity = jsonObject.getString("currentCity")
                    val pm25 = jsonObject.getInt("pm25")
                    val data = jsonObject.getJSONArray("weather_data")
                    // The first entry is read as raw text so Gson can map it whole; e.g.
                    // [{"currentCity":"A","pm25":50,"weather_data":[{…},{…}]}] gives the first
                    // entry with city A and pm25 50.
                    val current = data.getString(0)
                    val weatherData = GsonProvider.gson?.fromJson(current,
                        WeatherData::class.java) as WeatherData
                    weatherData.currentCity = currentCity
                    weatherData.pm25 = pm25
                    mView?.getWeatherSuccess(weatherData)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mView?.getWeatherFail("-404", "json exception")
                } catch (e: JsonSyntaxException) {
                    mView?.getWeatherFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getWeatherFail(status, msg)
            }
        })
    }

    /**
     * Same flow as getWeatherByLocation; only the ApiClient request differs.
     */
    override fun getWeatherByIp(ip: String) {
        mView?.getWeatherStart()
        ApiClient().getWeatherByIp(ip, object : CommonObserver(CommonObserver.DT_SERVER_TYPE_2) {
            override fun onSuccess(retString: String) {
                try {
                    val jsonObject = JSONArray(retString).getJSONObject(0)
                    val currentCity = jsonObject.getString("currentCity")
                    val pm25 = jsonObject.getInt("pm25")
                    val data = jsonObject.getJSONArray("weather_data")
                    val current = data.getString(0)
                    val weatherData = GsonProvider.gson?.fromJson(current,
                        WeatherData::class.java) as WeatherData
                    weatherData.currentCity = currentCity
                    weatherData.pm25 = pm25
                    mView?.getWeatherSuccess(weatherData)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    mView?.getWeatherFail("-404", "json exception")
                } catch (e: JsonSyntaxException) {
                    mView?.getWeatherFail("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.getWeatherFail(status, msg)
            }
        })
    }

}
