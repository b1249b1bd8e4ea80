/*
 * Drives the FendatorKVStore plugin through the bridge helpers of BridgeTest, sending setItem,
 * getItem, hasKey and removeItem and checking the returned data or the error text. Each test calls
 * start() before its first plugin call. A MockWebServer stands in for the remote site when
 * handleAssets is set: every path answers with a body naming that path, except /gone.js, which
 * answers 404. The tests then check the files written under filesDir and the URLs rewritten in the
 * stored value.
 */
package com.fendator.capacitor.plugin.kvStore

import android.content.Context
import android.webkit.CookieManager
import com.fendator.capacitor.BridgeTest
import com.fendator.capacitor.util.crypto.HashUtils
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FendatorKVStoreTest : BridgeTest() {
    /**
     * The 404 for /gone.js lets the asset test check that a failed download leaves that URL
     * unchanged in the page.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/gone.js") MockResponse().setResponseCode(404) else MockResponse().setBody("body of ${request.path}")
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Turns the option pairs into the map passed with the method name; values may be null.
     */
    private fun kv(method: String, vararg options: Pair<String, Any?>) = call("FendatorKVStore", method, mapOf(*options))

    /**
     * The "data" object of a getItem answer, which carries value, createdAt and updatedAt.
     */
    private fun item(key: String) = kv("getItem", "key" to key).getJSONObject("data")

    @Test
    fun setItemThenGetItemGivesTheValueBackPlainOrEncrypted() {
        start()
        kv("setItem", "key" to "plain", "value" to "secret")
        kv("setItem", "key" to "hidden", "value" to "secret", "encrypt" to true)
        val first = item("hidden")
        assertEquals("secret", item("plain").getString("value"))
        assertEquals("secret", first.getString("value"))
        // Reads the raw preference store so the test can see that the encrypted entry does not
        // hold the plain text; the stored string is the failure message.
        val stored = activity.getSharedPreferences("kv_store", Context.MODE_PRIVATE).getString("hidden", null)!!
        assertFalse(stored, stored.contains("secret"))

        // Timestamps are in milliseconds, so without this pause both writes could share one and
        // the strict updatedAt comparison below could fail.
        Thread.sleep(5)
        kv("setItem", "key" to "hidden", "value" to "other", "encrypt" to true)
        val second = item("hidden")
        assertEquals("other", second.getString("value"))
        // Overwriting a key keeps its first createdAt and moves only updatedAt.
        assertEquals(first.getLong("createdAt"), second.getLong("createdAt"))
        assertTrue(second.getLong("updatedAt") > first.getLong("updatedAt"))
    }

    @Test
    fun hasKeyResolvesForAStoredKeyAndRejectsForAMissingOne() {
        start()
        kv("setItem", "key" to "a", "value" to "1")
        val answer = kv("hasKey", "key" to "a").getJSONObject("data")
        assertTrue(answer.getBoolean("hasKey"))
        assertEquals(item("a").getLong("createdAt"), answer.getLong("createdAt"))
        assertEquals("Key not found", kv("hasKey", "key" to "b").error())
    }

    @Test
    fun removeItemDropsTheEntry() {
        start()
        kv("setItem", "key" to "a", "value" to "1")
        assertTrue(kv("removeItem", "key" to "a").getBoolean("success"))
        assertEquals("Key not found", kv("getItem", "key" to "a").error())
        // Removing a key that is already gone rejects with the same text as reading it.
        assertEquals("Key not found", kv("removeItem", "key" to "a").error())
    }

    @Test
    fun handleAssetsStoresThePageResourcesLocallyAndRemoveItemDeletesThem() {
        start()
        // The query is part of the URL that is hashed for the file name, while the extension
        // leaves it out, giving <sha256>.css.
        val css = server.url("/style.css?v=1").toString()
        val gone = server.url("/gone.js").toString()
        // Two references to one CSS URL and one to a 404 script: the CSS is fetched once and both
        // references are rewritten, and the script is tried once and kept, so the server counts 2
        // requests.
        val html = """<link href="$css"><script src='$gone'></script><img src="$css">"""
        kv("setItem", "key" to "page", "value" to html, "handleAssets" to true)
        val cssFile = File(activity.filesDir, "offline_resources/page/${HashUtils.sha256Hash(css)}.css")
        assertEquals("body of /style.css?v=1", cssFile.readText())
        val offline = "http://localhost/_capacitor_file_${cssFile.absolutePath}"
        assertEquals("""<link href="$offline"><script src='$gone'></script><img src="$offline">""", item("page").getString("value"))
        assertEquals(2, server.requestCount)

        // Without overwriteFiles, the stored CSS file is reused and only the missing script is
        // tried again (2 to 3); with it, both are fetched (3 to 5).
        kv("setItem", "key" to "page", "value" to html, "handleAssets" to true)
        assertEquals(3, server.requestCount)
        kv("setItem", "key" to "page", "value" to html, "handleAssets" to true, "overwriteFiles" to true)
        assertEquals(5, server.requestCount)

        // A key of "../x" would point at this sibling directory, so the test checks that the key
        // is rejected and the directory is kept.
        val outside = File(activity.filesDir, "x").apply { mkdirs() }
        assertEquals("Invalid page key", kv("removeItem", "key" to "../x", "handleAssets" to true).error())
        assertTrue(outside.exists())
        kv("removeItem", "key" to "page", "handleAssets" to true)
        // Removing with handleAssets deletes the page's whole resource directory.
        assertFalse(cssFile.parentFile!!.exists())
    }

    @Test
    fun expiredEntriesAreGoneAfterTheAppStartsAgain() {
        start()
        val now = System.currentTimeMillis()
        // expiresAt is epoch milliseconds: one second in the past and one hour ahead.
        kv("setItem", "key" to "old", "value" to "1", "expiresAt" to now - 1000)
        kv("setItem", "key" to "new", "value" to "2", "expiresAt" to now + 3_600_000)
        // The expired entry is only checked after start() runs again; then the past entry is gone
        // and the future one stays.
        start()
        assertEquals("Key not found", kv("getItem", "key" to "old").error())
        assertEquals("2", item("new").getString("value"))
    }

    @Test
    fun missingKeyOrValueRejects() {
        start()
        assertEquals("Key not provided", kv("setItem", "value" to "1").error())
        assertEquals("Value not provided", kv("setItem", "key" to "a").error())
    }

    @Test
    fun theWebViewsCookiesGoWithTheAssetDownloads() {
        start()
        // Server URLs use the host localhost, so the cookie set for that host must reach the asset
        // request.
        CookieManager.getInstance().setCookie("http://localhost", "session=abc")
        kv("setItem", "key" to "page", "value" to """<img src="${server.url("/a.png")}">""", "handleAssets" to true)
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
