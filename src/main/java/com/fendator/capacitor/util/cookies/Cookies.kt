package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager
import com.fendator.capacitor.app.App
import com.getcapacitor.Plugin
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Copies the web view's cookies for the app's URL into App's OkHttp client, so that the native
 * downloads that follow carry the page's session.
 */
fun Plugin.loadCookies() {
    // serverUrl is set when the app loads a remote server; otherwise the local URL is used.
    val url = bridge.serverUrl ?: bridge.localUrl
    val httpUrl = url.toHttpUrlOrNull() ?: return
    // getCookie returns a header-style "a=1; b=2" string, or null when there are no cookies.
    val cookies = CookieManager.getInstance().getCookie(url) ?: return
    (activity.application as App).okHttpClient.cookieJar.saveFromResponse(
        httpUrl,
        cookies.split(";").mapNotNull { Cookie.parse(httpUrl, it.trim()) }
    )
}
