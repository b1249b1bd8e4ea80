/*
 * Opens a PDF in another app with an ACTION_VIEW intent, either for a URL or for a local file
 * shared through the app's FileProvider with a read grant. Reports NO_ACTIVITIES_FOUND instead of
 * throwing when no app can handle it.
 */
package com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.pdfViewer.PdfPresenter
import java.io.File

class AndroidPdfViewIntentLauncher(private val activity: Activity) : PdfViewIntentLauncher {
    /**
     * The URL intent has no MIME type, so a handler is chosen by the URI alone.
     */
    override fun fireIntent(url: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun fireIntent(file: File) = launch(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(activity, App.FILE_PROVIDER_AUTHORITY, file), PdfPresenter.MIMETYPE_PDF)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )

    private fun launch(intent: Intent) = try {
        activity.startActivity(intent)
        PdfViewIntentLauncher.Result.SUCCESS
    } catch (exception: ActivityNotFoundException) {
        PdfViewIntentLauncher.Result.NO_ACTIVITIES_FOUND
    }
}
