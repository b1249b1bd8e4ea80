/*
 * Opens a PDF from a URL or file, reporting whether a viewer app was found.
 */
package com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher

import java.io.File

interface PdfViewIntentLauncher {
    fun fireIntent(url: String): Result

    fun fireIntent(file: File): Result

    enum class Result { SUCCESS, NO_ACTIVITIES_FOUND }
}
