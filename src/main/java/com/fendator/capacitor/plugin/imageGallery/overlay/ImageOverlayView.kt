/*
 * Overlay shown over the gallery with a title and close, download and share buttons. Clicks become
 * view model events, and the view re-renders on each state the model reports.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import androidx.core.view.isVisible
import com.fendator.capacitor.R

class ImageOverlayView(context: Context, private val viewModel: ImageOverlayViewModel) : FrameLayout(context) {
    /**
     * Must precede the view fields below, since Kotlin runs initializers in declaration order and
     * requireViewById needs the inflated layout.
     */
    init {
        inflate(context, R.layout.image_overlay, this)
    }

    private val title = requireViewById<TextView>(this, R.id.image_overlay_title)
    private val downloadButton = requireViewById<Button>(this, R.id.image_overlay_download)
    private val shareButton = requireViewById<Button>(this, R.id.image_overlay_share)

    init {
        requireViewById<Button>(this, R.id.image_overlay_close).setOnClickListener { viewModel.onEvent(ImageOverlayEvent.ClosePressed) }
        downloadButton.setOnClickListener { viewModel.onEvent(ImageOverlayEvent.DownloadPressed) }
        shareButton.setOnClickListener { viewModel.onEvent(ImageOverlayEvent.SharePressed) }
        // Replaces any earlier listener; the immediate render shows state set before this view was
        // attached.
        viewModel.onStateChanged = ::render
        render(viewModel.state)
    }

    private fun render(state: ImageOverlayViewModel.State) {
        title.text = state.title
        downloadButton.isVisible = state.showDownloadButton
        downloadButton.isEnabled = !state.isDownloading
        shareButton.isVisible = state.showShareButton
    }
}
