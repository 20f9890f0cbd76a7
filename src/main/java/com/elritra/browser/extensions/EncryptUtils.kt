package com.elritra.browser.extensions

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

private fun ByteArray.toHex(): String = joinToString("") { String.format("%02x", it) }

//簽名前的編碼（UTF-8 URL 編碼）
fun encodeString(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * The request token: SHA-1 of the value as lower-case hex, given as its bytes; null when SHA-1 is
 * missing. No caller sets isNews, and the news requests sign the same way.
 */
fun encryptStringSHA1(value: String, isNews: Boolean): ByteArray? {
    return try {
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray()).toHex().toByteArray()
    } catch (e: NoSuchAlgorithmException) {
        null
    }
}

//MD5 十六進位（檔名、id 用）
fun String.encryptMd5(upperCase: Boolean = false): String {
    val hex = MessageDigest.getInstance("MD5").digest(this.toByteArray()).toHex()
    return if (upperCase) hex.uppercase() else hex
}
