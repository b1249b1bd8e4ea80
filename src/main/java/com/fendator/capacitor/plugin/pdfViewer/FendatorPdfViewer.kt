/*
 * Exposes one Capacitor plugin method that reads a url and two optional flags from the JavaScript
 * call and passes them to a presenter. It then settles the call from the presenter's result
 * callback: Success resolves it with no data, and Error rejects it with the error message.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.util.cookies.loadCookies

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {
    /**
     * Built on the first launch, when the bridge is read, and reused for every later call.
     */
    private val presenter: PdfPresenterInterface by lazy { PdfPresenter.build(bridge) }

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString(KEY_URL) ?: return call.reject(ERROR_MISSING_KEY_URL)
        loadCookies()

        val useInAppViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val useDirectUrlViewIntent = call.getBoolean(KEY_USE_DIRECT_URL_VIEW_INTENT) ?: false

        presenter.showPdf(url, useInAppViewer, useDirectUrlViewIntent) { result ->
            when (result) {
                PdfPresenter.OperationResult.Success -> {
                    call.resolve()
                }
                is PdfPresenter.OperationResult.Error -> call.reject(result.message)
            }
        }
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_USE_DIRECT_URL_VIEW_INTENT = "useDirectUrlViewIntent"
        const val KEY_USE_IN_APP_VIEWER = "useInAppViewer"
        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"
    }
}
