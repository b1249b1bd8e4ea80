/*
 * Abstracts the gallery UI so the plugin can launch it with position and button callbacks, then
 * drive its title, buttons, download state and toasts.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

interface GalleryLauncherView {
    fun launchGallery(
        items: List<GalleryItem>,
        startPosition: Int,
        onImageChanged: (Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit
    )

    fun setImageDescription(title: String)

    fun enableDownloadButton(isEnabled: Boolean)

    fun enableShareButton(isEnabled: Boolean)

    fun notifyDownloadFinished()

    fun toast(resourceId: Int)
}
