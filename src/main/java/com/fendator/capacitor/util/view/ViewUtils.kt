package com.fendator.capacitor.util.view

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Runs the block on the main looper, at once when already there.
 */
fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

fun View.hideWithAnimation() {
    // Ends GONE, not just transparent, so the view takes no layout space; alpha stays at 0.
    animate().alpha(0f).withEndAction { visibility = View.GONE }
}
