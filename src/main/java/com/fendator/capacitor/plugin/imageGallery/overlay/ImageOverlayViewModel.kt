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
     * Set by the view that draws the state.
     */
    var onStateChanged: (State) -> Unit = {}

    fun onEvent(event: ImageOverlayEvent) {
        state = when (event) {
            is ImageOverlayEvent.SetTitle -> state.copy(title = event.title)
            is ImageOverlayEvent.SetShowDownloadButton -> state.copy(showDownloadButton = event.isEnabled)
            is ImageOverlayEvent.SetShowShareButton -> state.copy(showShareButton = event.isEnabled)
            ImageOverlayEvent.DownloadFinished -> state.copy(isDownloading = false)
            ImageOverlayEvent.DownloadPressed -> state.copy(isDownloading = true).also { onDownloadPressed() }
            ImageOverlayEvent.ClosePressed -> state.also { onClosePressed() }
            ImageOverlayEvent.SharePressed -> state.also { onSharePressed() }
        }
        onStateChanged(state)
    }
}
