/*
 * Contract the plugin uses to validate a url and to show its PDF with a result callback.
 */
package com.fendator.capacitor.plugin.pdfViewer

interface PdfPresenterInterface {
    fun isValidRequest(url: String, mimeType: String?): RequestValidationResponse
    fun showPdf(url: String, useInAppViewer: Boolean, useDirectUrlViewIntent: Boolean, callback: (result: PdfPresenter.OperationResult) -> Unit)
}
