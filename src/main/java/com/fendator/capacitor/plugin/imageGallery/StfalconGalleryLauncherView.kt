/*
 * Opens an image viewer over the activity, with an overlay of close, download and share controls,
 * and passes later overlay changes to that overlay's view model. launchGallery builds the view
 * model, the overlay and the viewer on the main thread. The remaining overrides send events to
 * that view model, so they can run only after launchGallery's coroutine has assigned it. While the
 * viewer is shown, screen orientation follows the user's setting; it is restored when the viewer
 * is dismissed.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.pm.ActivityInfo
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayViewModel
import com.fendator.capacitor.util.activity.deviceHasNotch
import com.fendator.capacitor.util.activity.toast
import com.stfalcon.imageviewer.StfalconImageViewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StfalconGalleryLauncherView(
    val activity: AppCompatActivity
) : GalleryLauncherView {

    private var imageViewer: StfalconImageViewer<GalleryItem>? = null
    private lateinit var imageOverlayViewModel: ImageOverlayViewModel
    private var overlayView: ImageOverlayView? = null

    override fun launchGallery(
        items: List<GalleryItem>,
        startPosition: Int,
        onImageChanged: (Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit
    ) {
        // Views and activity orientation are touched here, so this runs on the main dispatcher;
        // launchGallery returns before the viewer exists.
        CoroutineScope(Dispatchers.Main).launch {
            // Kept so the dismiss listener can put the activity back to its previous orientation.
            val initialOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

            // The close action reads imageViewer only when pressed, so it works even though the
            // viewer is assigned further down.
            imageOverlayViewModel = ImageOverlayViewModel(
                onClosePressed = { imageViewer?.close() },
                onDownloadPressed = onDownloadPressed,
                onSharePressed = onSharePressed
            )

            overlayView = ImageOverlayView(activity, viewModel = imageOverlayViewModel)
            // The start index is reported directly here; the viewer's change listener reports
            // later page moves.
            onImageChanged(startPosition)
            // The status bar stays visible, and a tap toggles it only on devices without a notch.
            imageViewer = StfalconImageViewer.Builder(
                activity,
                items,
                { iv, url -> }, //Not used
                viewHolderLoader
            )
                .withStartPosition(startPosition)
                .withImagesMargin(R.dimen.image_card_padding)
                .withDismissListener { activity.requestedOrientation = initialOrientation }
                .withImageChangeListener(onImageChanged)
                .withHiddenStatusBar(false)
                .withOverlayView(overlayView)
                .withStatusBarVisibilityToggledOnTap(!deviceHasNotch(activity))
                .show()
        }
    }

    /**
     * Called before launchGallery's coroutine has run, this throws
     * UninitializedPropertyAccessException because the view model is lateinit.
     */
    override fun setImageDescription(title: String) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetTitle(title))
    }

    override fun enableDownloadButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowDownloadButton(isEnabled))
    }

    override fun enableShareButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowShareButton(isEnabled))
    }

    override fun notifyDownloadFinished() {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.DownloadFinished)
    }

    override fun toast(resourceId: Int) {
        activity.toast(activity.resources.getString(resourceId))
    }

    /**
     * Each page's ImageView goes to GalleryViewHolder.buildViewHolder, while the image-loader
     * lambda passed beside it is empty.
     */
    private val viewHolderLoader = { imageView: ImageView ->
        GalleryViewHolder.buildViewHolder(imageView)
    }
}
