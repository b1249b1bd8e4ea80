package com.fendator.capacitor.api

import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

object FileDownloader {
    /** Blocking; null unless the response succeeds. */
    fun downloadFile(url: String, okHttpClient: OkHttpClient): ByteArray? =
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
            // A non-2xx status gives null, even when the response has a body.
            if (it.isSuccessful) it.body?.bytes() else null
        }

    /** Asynchronous; the callback gets an empty array on any failure. */
    fun downloadFile(url: String, okHttpClient: OkHttpClient, callback: (ByteArray) -> Unit) {
        // Runs on a new thread, so the callback is never called on the caller's thread.
        thread {
            val bytes = try {
                downloadFile(url, okHttpClient)
            } catch (exception: Exception) {
                // Any exception here ends as an empty array, the same as a failed status.
                null
            }
            callback(bytes ?: ByteArray(0))
        }
    }
}
