/*
 * Compares date strings with today, yesterday or the current year by parsing each one with
 * SimpleDateFormat, formatting it again and matching the text. Each check returns false for an
 * empty string. A string that does not parse makes dateFormat throw ParseException.
 */
package com.elritra.browser.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

fun String.isToday(): Boolean {
    if (this.isEmpty()) return false
    val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
    return today == dateFormat()
}

fun String.isYesterday(): Boolean {
    if (this.isEmpty()) return false
    val calendar = GregorianCalendar()
    calendar.time = Date()
    // Calendar arithmetic rolls back across month and year boundaries.
    calendar.add(Calendar.DATE, -1)
    val time = calendar.time
    val yesterday = SimpleDateFormat("yyyy-MM-dd").format(time)
    return yesterday == dateFormat()
}

fun String.isCurrentYear(): Boolean {
    if (this.isEmpty()) return false
    val currentYear = SimpleDateFormat("yyyy").format(Date())
    return currentYear == dateFormat("yyyy")
}

fun String.dateFormat(pattern: String = "yyyy-MM-dd"): String? {
    if (this.isEmpty()) return null
    // Parsing stops once the pattern is matched, so trailing text such as a time part is dropped
    // and only the leading part survives.
    val parse = SimpleDateFormat(pattern).parse(this)
    return SimpleDateFormat(pattern).format(parse)
}
