/*
 * Activity helpers: detecting a display cutout, which is false below API 28 or before the window
 * is attached, and showing short toasts.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import android.os.Build
import android.widget.Toast

fun deviceHasNotch(activity: Activity): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.window.decorView.rootWindowInsets?.displayCutout != null

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
