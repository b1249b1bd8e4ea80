/*
 * Keeps the last alert dialog opened with the given view so close can dismiss it; opening again
 * replaces the reference.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.app.AlertDialog
import android.view.View

class ModalAlertDialog {
    private var dialog: AlertDialog? = null

    fun open(content: View, hostActivity: Activity) {
        dialog = AlertDialog.Builder(hostActivity).setView(content).show()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
    }
}
