/*
 * A video's source address and title, both non-null strings.
 */
package com.elritra.browser.data

data class WebVideoData(val videoSrc: String, val title: String)
