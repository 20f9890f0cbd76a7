/*
 * Pairs a view receiving start, weather-data and failure callbacks with a presenter that can look
 * weather up by IP or by location.
 */
package com.elritra.browser.presenter

import com.elritra.browser.data.WeatherData

class WeatherContract {
    interface View {
        fun getWeatherSuccess(weatherData: WeatherData)

        fun getWeatherFail(status: String, msg: String)

        fun getWeatherStart()
    }

    interface Presenter {
        fun getWeatherByIp(ip: String)

        fun getWeatherByLocation(location: String)
    }
}
