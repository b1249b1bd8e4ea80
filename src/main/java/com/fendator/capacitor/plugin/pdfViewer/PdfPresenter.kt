/*
 * Opens a PDF for a url by one of three paths. A url with the offline prefix opens a stored file,
 * and other urls are downloaded and then shown either in an in-app viewer dialog or through a view
 * intent to an external app. showPdf validates the url, creates a fresh PdfViewer and picks the
 * path, and each path reports through the caller's callback. Both download paths use the
 * application's OkHttpClient and treat an empty byte array as failure.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import com.getcapacitor.Bridge
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher.AndroidPdfViewIntentLauncher
import com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher.PdfViewIntentLauncher
import com.fendator.capacitor.util.capacitor.getOfflineUrlPrefix
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import com.fendator.capacitor.util.view.ActivityLoadingIndicatorView
import com.fendator.capacitor.util.view.LoadingIndicatorView
import okhttp3.OkHttpClient
import java.io.File

class PdfPresenter(
    private val activity: Activity,
    private val offlineUrlPrefix: String,
    private val fileCreator: FileCreator,
    private val viewIntentLauncher: PdfViewIntentLauncher,
) : PdfPresenterInterface {

    private val loadingIndicatorView: LoadingIndicatorView by lazy { ActivityLoadingIndicatorView(activity) }
    private lateinit var pdfViewer: PdfViewer
    /**
     * Requires the activity's application to be App; otherwise the cast throws on the first
     * download.
     */
    private val okHttpClient: OkHttpClient by lazy { (activity.application as App).okHttpClient }

    override fun isValidRequest(url: String, mimeType: String?): RequestValidationResponse {
        if (url.trim().isEmpty()) return RequestValidationResponse(false, "Must provide a url to open")
        // Any scheme other than https is rejected, not only http, unless the url carries the
        // offline prefix.
        if (!url.startsWith("https://") && !url.startsWith(offlineUrlPrefix)) return RequestValidationResponse(false, "Cannot handle unsecure (http) urls")
        // A pdf mime type skips the extension check; showPdf passes null, so that check always
        // runs there.
        if (mimeType == MIMETYPE_PDF) return RequestValidationResponse(true, "Valid request")

        val lowercaseUrl = url.lowercase()
        // Matching ignores case: a url ending in 'Report.PDF' passes, while one ending in
        // '.pdf?page=2' fails because only the '?token=' query form is accepted.
        if (!lowercaseUrl.endsWith(".pdf") && !lowercaseUrl.contains(".pdf?token=")) return RequestValidationResponse(false, "Must provide a valid pdf link")

        return RequestValidationResponse(true, "Valid request")
    }

    override fun showPdf(url: String, useInAppViewer: Boolean, useDirectUrlViewIntent: Boolean, callback: (result: OperationResult) -> Unit) {
        val request = isValidRequest(url, mimeType = null)
        if (!request.response) return callback(OperationResult.Error(request.msg))

        // A new viewer is created per call because PdfViewer.open adds its views to a layout, and
        // Android does not allow the same views to be added a second time.
        pdfViewer = PdfViewer(activity)

        // Offline urls take priority over both flags. The prefix is stripped and the rest is
        // resolved to a file, and a missing file fails without opening the viewer.
        if (url.startsWith(offlineUrlPrefix)) {
            val localUrl = url.removePrefix(offlineUrlPrefix)
            val localFile = fileCreator.getNewFile(localUrl)
            if (localFile.exists()) {
                showLocalPdf(localFile)
                callback(OperationResult.Success)
            } else callback(OperationResult.Error(ERROR_FAILED_LOADING_PDF))
        } else if (useInAppViewer) {
            showPdfInternally(url) { callback(it) }
        } else {
            showPdfExternally(url, useDirectUrlViewIntent) { callback(it) }
        }
    }

    /**
     * Wraps the existing showPdf() method and provides an empty callback.
     */
    fun showPdf(url: String, useInAppViewer: Boolean, useDirectUrlViewIntent: Boolean) {
        showPdf(url, useInAppViewer, useDirectUrlViewIntent) {}
    }

    private fun showLocalPdf(localFile: File) {
        pdfViewer.open()
        pdfViewer.load(localFile)
    }

    /**
     * The dialog opens before the download so its progress bar shows meanwhile; on failure it is
     * closed again before the error is reported.
     */
    private fun showPdfInternally(url: String, callback: (result: OperationResult) -> Unit) {
        pdfViewer.open()
        FileDownloader.downloadFile(url, okHttpClient) {
            if (it.isEmpty()) {
                pdfViewer.close()
                callback(OperationResult.Error(ERROR_FAILED_LOADING_PDF))
                return@downloadFile
            }

            pdfViewer.load(it)
            callback(OperationResult.Success)
        }
    }

    private fun showPdfExternally(url: String, useDirectUrlViewIntent: Boolean, callback: (result: OperationResult) -> Unit) {
        // The direct url intent is tried only when requested, and any result other than SUCCESS
        // falls through to downloading.
        if (useDirectUrlViewIntent) {
            val directIntentLaunchResult = viewIntentLauncher.fireIntent(url = url)
            if (directIntentLaunchResult == PdfViewIntentLauncher.Result.SUCCESS) return callback(OperationResult.Success)
        }

        loadingIndicatorView.show()
        FileDownloader.downloadFile(url, okHttpClient) {
            loadingIndicatorView.hide()
            if (it.isEmpty()) return@downloadFile callback(OperationResult.Error(ERROR_FAILED_LOADING_PDF))

            try {
                val directory = fileCreator.getNewFile(activity.cacheDir, subPath = CACHE_PATH)
                // The filename is the text after the last '/', so a url ending in
                // 'docs/a.pdf?token=x' stores 'a.pdf?token=x'.
                val file = fileCreator.storeInLocalFile(bytes = it, directory = directory, filename = url.substringAfterLast("/"))
                val viewIntentResult = viewIntentLauncher.fireIntent(file = file)
                // Only NO_ACTIVITIES_FOUND falls back to the in-app viewer with the downloaded
                // bytes; any other result still reports Success.
                if (viewIntentResult == PdfViewIntentLauncher.Result.NO_ACTIVITIES_FOUND) {
                    pdfViewer.open()
                    pdfViewer.load(it)
                }
                callback(OperationResult.Success)
            } catch (exception: Exception) {
                callback(OperationResult.Error(ERROR_UNEXPECTED))
            }
        }
    }

    sealed interface OperationResult {
        data object Success : OperationResult
        data class Error(val message: String) : OperationResult
    }

    companion object {
        @JvmOverloads
        fun build(
            bridge: Bridge,
            fileCreator: FileCreator = AndroidFileCreator(),
            viewIntentLauncher: PdfViewIntentLauncher = AndroidPdfViewIntentLauncher(bridge.activity),
        ): PdfPresenter {
            val activity = bridge.activity
            val offlineUrlPrefix = bridge.getOfflineUrlPrefix()
            return PdfPresenter(activity, offlineUrlPrefix, fileCreator, viewIntentLauncher)
        }

        const val ERROR_FAILED_LOADING_PDF = "Failed to load PDF"
        const val ERROR_UNEXPECTED = "Unexpected error"
        const val MIMETYPE_PDF = "application/pdf"
        const val CACHE_PATH = "shared_pdfs"
    }
}
