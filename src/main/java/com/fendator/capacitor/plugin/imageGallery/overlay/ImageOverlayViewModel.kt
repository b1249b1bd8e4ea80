/*
 * Holds the overlay's state and turns events into state changes or calls to the three button
 * callbacks given at construction. Every change goes through update, which stores the new state
 * and then calls onStateChanged, so the registered view sees each change in order.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

class ImageOverlayViewModel(
    private val onClosePressed: () -> Unit,
    private val onDownloadPressed: () -> Unit,
    private val onSharePressed: () -> Unit
) {
    data class State(
        val title: String = "",
        val showDownloadButton: Boolean = false,
        val showShareButton: Boolean = false,
        val isDownloading: Boolean = false
    )

    var state = State()
        private set

    /**
     * A no-op until a view registers; only one listener is kept.
     */
    var onStateChanged: (State) -> Unit = {}

    fun onEvent(event: ImageOverlayEvent) {
        when (event) {
            is ImageOverlayEvent.SetTitle -> update(state.copy(title = event.title))
            is ImageOverlayEvent.SetShowDownloadButton -> update(state.copy(showDownloadButton = event.isEnabled))
            is ImageOverlayEvent.SetShowShareButton -> update(state.copy(showShareButton = event.isEnabled))
            ImageOverlayEvent.DownloadFinished -> update(state.copy(isDownloading = false))
            // The state changes first: the download may finish before onDownloadPressed returns.
            ImageOverlayEvent.DownloadPressed -> {
                update(state.copy(isDownloading = true))
                onDownloadPressed()
            }
            // Close and share change no state; they only forward to their callbacks.
            ImageOverlayEvent.ClosePressed -> onClosePressed()
            ImageOverlayEvent.SharePressed -> onSharePressed()
        }
    }

    private fun update(newState: State) {
        state = newState
        onStateChanged(state)
    }
}
