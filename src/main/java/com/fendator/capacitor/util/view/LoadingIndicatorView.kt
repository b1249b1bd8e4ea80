/*
 * Shows and hides a loading indicator; implementations decide how.
 */
package com.fendator.capacitor.util.view

interface LoadingIndicatorView {
    fun show()
    fun hide()
}
