/*
 * Adds a centred spinner over the activity's content and removes it, both on the main thread.
 * progressBar is non-null while one is attached, so repeated show calls add only one and hide does
 * nothing when none shows.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

class ActivityLoadingIndicatorView(private val activity: Activity) : LoadingIndicatorView {
    private var progressBar: ProgressBar? = null

    override fun show() = onMainThread {
        if (progressBar != null) return@onMainThread
        progressBar = ProgressBar(activity).also {
            activity.addContentView(
                it,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            )
        }
    }

    override fun hide() = onMainThread {
        progressBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        progressBar = null
    }
}
