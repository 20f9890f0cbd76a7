/*
 * Pairs an account name with its password; both are non-null strings.
 */
package com.elritra.browser.data

data class WebAccountData(val account: String, val pwd: String)
