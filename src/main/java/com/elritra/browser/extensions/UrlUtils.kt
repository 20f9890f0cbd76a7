/*
 * Extracts the host, origin, favicon and file name from URL strings, adds a missing scheme and
 * maps relative paths onto the API host. The domain and origin helpers return an empty string on
 * parse failure instead of throwing. isForbiddenUrl checks against the AdBlockManager forbidden
 * list, which must be loaded first.
 */
package com.elritra.browser.extensions

import com.elritra.browser.manager.AdBlockManager
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.regex.Pattern

fun String.getUrlDomainName() :String {
    return if (this.isEmpty()) "" else try {
        URL(this).host
    } catch (e: MalformedURLException) {
        ""
    }
}

fun String.getUrlIpPort() :String {
    return if (this.isEmpty()) "" else try {
        val uri = URI(this)
        // Rebuilds the URI from scheme, user info, host and port only, dropping the path, query
        // and fragment; an absent port (-1) is left out.
        URI(uri.scheme, uri.userInfo, uri.host, uri.port, null, null, null).toString()
    } catch (e: URISyntaxException) {
        ""
    }
}

fun String.getUrlFaviconUrl() :String {
    return if (this.isEmpty()) "" else "${getUrlIpPort()}/favicon.ico"
}

fun String.getUrlFileName() :String {
    // With no slash, lastIndexOf gives -1 and the whole string is kept. The text is then cut at
    // the first "?" and then at the first "&".
    var result = substring(lastIndexOf("/")+1)
    if (result.contains("?")) result =  result.substring(0,result.indexOf("?"))
    if (result.contains("&")) result =  result.substring(0,result.indexOf("&"))
    return result
}

fun String.autoAddScheme() :String {
    return if (this.isEmpty()) "" else {
        if (!this.startsWith("http://") && !this.startsWith("https://")) {
            "http://$this"
        }else this
    }
}

fun String.isForbiddenUrl() :Boolean{
    val webForbiddenList = AdBlockManager.mWebForbiddenList!!
    var tempUrl=this
    if(tempUrl.contains("//")){
        // Removes everything up to and including the first "//", so the scheme does not take part
        // in the match.
        tempUrl=tempUrl.substring(tempUrl.indexOf("//")+2)
    }
   // Each entry's url must end with the quoted text, so matching is by suffix and regex characters
   // in the input are treated literally.
   return webForbiddenList.any { Pattern.matches(".*" + Pattern.quote(tempUrl), it.url) }
}

/**
 * A path relative to the API host becomes a full URL there; a full URL is kept as it is.
 */
fun String.getDownloadUrl() :String {
    // A leading slash is removed so that joining with the base does not produce a double slash.
    return if (this.isEmpty() || this.contains("://")) this else "http://api.browser.example/" + this.removePrefix("/")
}
