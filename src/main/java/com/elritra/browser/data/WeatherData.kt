package com.elritra.browser.data

/**
 * 当天天气，date 形如 "周一 01月01日 (实时：25℃)"
 */
data class WeatherData(val date: String, val weather: String, var currentCity: String, var pm25: Int)
