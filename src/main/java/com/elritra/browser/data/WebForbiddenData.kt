/*
 * One forbidden-web entry holding an id, a url and a Long timestamp.
 */
package com.elritra.browser.data

data class WebForbiddenData(val id: Long, val url: String, val timestamp: Long)
