/*
 * Tests the FendatorPdfViewer launch call in three ways: a local file named by the offline URL
 * prefix, the in-app viewer that downloads the PDF, and handing the PDF to another app. A shown
 * PDFView is found in the latest open dialog. The mock server speaks HTTPS with a certificate made
 * per test instance. Building the server writes that certificate into a PKCS12 trust store and
 * names it in the JVM trust store properties, so the app's client can connect.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.content.Intent
import android.webkit.CookieManager
import android.widget.ProgressBar
import com.fendator.capacitor.BridgeTest
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FendatorPdfViewerTest : BridgeTest() {
    private val server = MockWebServer().apply {
        // The subject alternative name must match the host in server.url(), or hostname checks
        // would fail.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // App's client trusts the JVM's default trust store: point it at this server's certificate.
        val trustStore = File("target", "truststore.p12")
        // load(null, null) sets up an empty key store, which is required before entries can be
        // added.
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", certificate.certificate) }
        trustStore.outputStream().use { keyStore.store(it, PASSWORD.toCharArray()) }
        // Set when the test instance is built, ahead of every start() in the tests.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }
    private val pdf = "%PDF-1.4 test"

    @After
    fun stopServer() = server.shutdown()

    private fun launch(vararg options: Pair<String, Any?>) = call("FendatorPdfViewer", "launch", mapOf(*options))

    /**
     * Gives null when there is no dialog or the latest one is dismissed, so the assertNull checks
     * also cover failed launches.
     */
    private fun pdfViewShown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.find(PDFView::class.java)

    @Test
    fun anOfflineUrlOpensTheLocalFileInTheDialog() {
        start()
        val prefix = "http://localhost/_capacitor_file_"
        // A missing local file rejects and opens no dialog.
        assertEquals("Failed to load PDF", launch("url" to prefix + File(activity.filesDir, "missing.pdf").path).error())
        assertNull(pdfViewShown())
        val file = File(activity.filesDir, "a.pdf").apply { writeText(pdf) }
        assertTrue(launch("url" to prefix + file.path).getBoolean("success"))
        assertNotNull(pdfViewShown())
    }

    @Test
    fun theInAppViewerShowsTheDownloadedPdfWithThePagesCookies() {
        start()
        CookieManager.getInstance().setCookie("http://localhost", "session=abc")
        server.enqueue(MockResponse().setBody(pdf))
        assertTrue(launch("url" to server.url("/doc.pdf").toString(), "useInAppViewer" to true).getBoolean("success"))
        assertNotNull(pdfViewShown())
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))

        // A 404 download rejects and shows no viewer.
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("Failed to load PDF", launch("url" to server.url("/doc.pdf").toString(), "useInAppViewer" to true).error())
        assertNull(pdfViewShown())
    }

    @Test
    fun externalViewingHandsThePdfToAnotherApp() {
        start()
        val url = server.url("/doc.pdf?token=1").toString()
        assertTrue(launch("url" to url, "useDirectUrlViewIntent" to true).getBoolean("success"))
        // With useDirectUrlViewIntent, the URL goes to the started activity unchanged, query
        // included.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)

        // The server waits on this latch, so the download stays pending while the test looks for
        // the ProgressBar; the call is posted and its answer read later by id.
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(pdf).also { release.await() }
        }
        val id = post("FendatorPdfViewer", "launch", mapOf("url" to url))
        await { activity.window.decorView.find(ProgressBar::class.java) != null }
        release.countDown()
        assertTrue(answer(id).getBoolean("success"))
        assertNull(activity.window.decorView.find(ProgressBar::class.java))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The PDF is shared through the FileProvider authority, and the read-permission flag lets
        // the other app open it.
        assertEquals("com.fendator.capacitor.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached copy is named after the URL's last segment, query included, under
        // shared_pdfs.
        assertEquals(pdf, File(activity.cacheDir, "shared_pdfs/doc.pdf?token=1").readText())

        // With this on, Robolectric throws ActivityNotFoundException when no activity resolves the
        // intent; the launch still succeeds by showing the PDF in the dialog.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(launch("url" to url).getBoolean("success"))
        assertNotNull(pdfViewShown())
    }

    @Test
    fun unsuitableUrlsReject() {
        start()
        // Plain http URLs reject unless they use the offline file prefix, and a URL that does not
        // end in .pdf rejects.
        assertEquals("Cannot handle unsecure (http) urls", launch("url" to "http://a.com/doc.pdf").error())
        assertEquals("Must provide a valid pdf link", launch("url" to "https://a.com/doc.html").error())
    }

    private companion object {
        /**
         * Password for the trust store file written above.
         */
        const val PASSWORD = "changeit"
    }
}
