/*
 * Pairs a validation outcome flag with its message.
 */
package com.fendator.capacitor.plugin.pdfViewer

data class RequestValidationResponse(val response: Boolean, val msg: String)
