/*
 * Events for ImageOverlayViewModel: the Set events and DownloadFinished change overlay state,
 * while the three Pressed events come from the overlay's buttons.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

sealed interface ImageOverlayEvent {
    data class SetTitle(val title: String) : ImageOverlayEvent
    data class SetShowDownloadButton(val isEnabled: Boolean) : ImageOverlayEvent
    data class SetShowShareButton(val isEnabled: Boolean) : ImageOverlayEvent
    data object DownloadFinished : ImageOverlayEvent
    data object ClosePressed : ImageOverlayEvent
    data object DownloadPressed : ImageOverlayEvent
    data object SharePressed : ImageOverlayEvent
}
