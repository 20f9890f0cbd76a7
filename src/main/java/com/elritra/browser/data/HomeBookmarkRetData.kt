/*
 * Holds the server's home-bookmark list as HomeBookmarkData entries in csl.
 */
package com.elritra.browser.data

data class HomeBookmarkRetData(val csl: List<HomeBookmarkData>)
