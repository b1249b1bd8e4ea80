/*
 * Shows a PDF inside a modal dialog. open builds a frame holding a hidden PDFView and a centred
 * spinner, then opens the dialog. load feeds bytes or a file into the PDFView, and the first
 * render hides the spinner and reveals the page. All UI work goes through onMainThread, load needs
 * open to have attached the PDFView first, and close only dismisses the dialog.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.hideWithAnimation
import com.fendator.capacitor.util.view.onMainThread
import java.io.File

class PdfViewer(private val hostActivity: Activity) {
    private val pdfView: PDFView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout = FrameLayout(hostActivity)
    private val modalAlertDialog: ModalAlertDialog = ModalAlertDialog()

    fun open() = onMainThread {
        wrapperLayout.addView(pdfView)
        pdfView.setBackgroundColor(Color.GRAY)
        pdfView.gravity = Gravity.CENTER
        pdfView.visibility = View.INVISIBLE
        // The cast holds because adding the view to a FrameLayout gave it
        // FrameLayout.LayoutParams.
        with(pdfView.layoutParams as FrameLayout.LayoutParams) {
            width = FrameLayout.LayoutParams.MATCH_PARENT
            height = FrameLayout.LayoutParams.MATCH_PARENT
            pdfView.layoutParams = this
        }

        wrapperLayout.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // Sizes and margins are raw pixel values, not dp.
        FrameLayout.LayoutParams(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT).also {
            it.setMargins(PROGRESS_BAR_MARGIN, PROGRESS_BAR_MARGIN, PROGRESS_BAR_MARGIN, PROGRESS_BAR_MARGIN)
            it.gravity = Gravity.CENTER
            progressBar.layoutParams = it
        }

        modalAlertDialog.open(content = wrapperLayout, hostActivity = hostActivity)
    }

    fun load(byteArray: ByteArray) = onMainThread {
        // A PDFView with no parent was never attached by open, so the load is skipped without
        // notice.
        if (pdfView.parent == null) return@onMainThread

        pdfView.fromBytes(byteArray).also { loadPdfConfigurator(configurator = it) }
    }

    fun load(file: File) = onMainThread {
        if (pdfView.parent == null) return@onMainThread

        pdfView.fromFile(file).also { loadPdfConfigurator(configurator = it) }
    }

    private fun loadPdfConfigurator(configurator: PDFView.Configurator) {
        configurator.spacing(PDF_VIEW_SPACING)
            .onRender { _ ->
                progressBar.hideWithAnimation()
                pdfView.visibility = View.VISIBLE
            }
            .load()
    }

    /**
     * The views stay in the wrapper after closing, so a later load on this instance still passes
     * the parent check.
     */
    fun close() = onMainThread {
        modalAlertDialog.close()
    }

    companion object {
        const val PROGRESS_BAR_WIDTH = 80
        const val PROGRESS_BAR_HEIGHT = 80
        const val PROGRESS_BAR_MARGIN = 40
        private const val PDF_VIEW_SPACING = 5
    }
}
