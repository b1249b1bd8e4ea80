package com.fendator.capacitor.app

import android.app.Application
import java.net.CookieManager
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

class App : Application() {
    /**
     * Shared by the native downloads; loadCookies fills its cookie jar with the web view's cookies.
     */
    val okHttpClient: OkHttpClient by lazy {
        // A java.net CookieManager built this way keeps cookies in memory, so they last only for
        // the process.
        OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager())).build()
    }

    companion object {
        /**
         * FileProvider.getUriForFile throws unless this matches a declared provider's authority.
         */
        const val FILE_PROVIDER_AUTHORITY = "com.fendator.capacitor.fileprovider"
    }
}
