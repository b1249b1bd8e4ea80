/*
 * Opens a native image gallery for the web page and handles its download and share buttons. launch
 * builds one GalleryItem per entry of the call's images array and passes them to the gallery view
 * along with this plugin's three handlers. Each page change then records the shown item and
 * updates the overlay's title and buttons. Download and share act on that item through
 * ImageDownloader, which is built with saveBitmap, writing a PNG into MediaStore, and shareBitmap,
 * sending a cached PNG to other apps through the file provider.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import coil.imageLoader
import coil.request.ImageRequest
import com.fendator.capacitor.R
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.imageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.capacitor.getOfflineUrlPrefix
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {
    private val galleryLauncherView: GalleryLauncherView by lazy { StfalconGalleryLauncherView(bridge.activity) }
    /**
     * Built with the activity's Coil image loader, a request builder tied to the activity, this
     * plugin's save and share methods, and a lambda that creates a new WritePermissionJobExecutor
     * each time it is called.
     */
    private val imageDownloader by lazy {
        ImageDownloader(
            imageLoader = bridge.activity.imageLoader,
            imageRequestBuilder = ImageRequest.Builder(bridge.activity),
            saveBitmapInContext = ::saveBitmap,
            shareBitmapInContext = ::shareBitmap,
            writePermissionJobExecutor = { WritePermissionJobExecutor(bridge.activity) }
        )
    }
    private var items: List<GalleryItem> = emptyList()
    /**
     * Set only by onImageChanged and read by the download and share handlers, so those must not
     * run before the gallery has reported a position.
     */
    private lateinit var currentItem: GalleryItem

    @PluginMethod
    fun launch(call: PluginCall) {
        // An absent or empty images array rejects the call with ERROR_MISSING_IMAGES and opens no
        // gallery.
        val images = call.getArray(KEY_IMAGES)?.takeIf { it.length() > 0 } ?: return call.reject(ERROR_MISSING_IMAGES)
        val startPosition = call.getInt(KEY_START_POSITION) ?: 0
        // GalleryItem.build uses this prefix to recognise URLs of files served by Capacitor's
        // local server.
        val offlineUrlPrefix = bridge.getOfflineUrlPrefix()

        // Replaces the items of any earlier launch, so positions index the latest list.
        items = (0 until images.length()).map { GalleryItem.build(images.getJSONObject(it), offlineUrlPrefix) }
        galleryLauncherView.launchGallery(items, startPosition, ::onImageChanged, ::onDownloadPressed, ::onSharePressed)
        // Resolves as soon as the gallery is launched, not when it is closed.
        call.resolve()
    }

    private fun onImageChanged(position: Int) {
        currentItem = items[position]
        // ImageDownloader saves and shares bitmaps, which only still images give.
        val isStillImage = currentItem.type == GalleryItemType.IMAGE
        galleryLauncherView.setImageDescription(currentItem.title)
        galleryLauncherView.enableDownloadButton(isStillImage)
        galleryLauncherView.enableShareButton(isStillImage)
    }

    private fun onDownloadPressed() {
        imageDownloader.download(currentItem.source) { saved ->
            galleryLauncherView.notifyDownloadFinished()
            galleryLauncherView.toast(if (saved) R.string.image_saved else R.string.image_not_saved)
        }
    }

    private fun onSharePressed() {
        imageDownloader.share(currentItem.source)
    }

    /**
     * Inserts a MediaStore image row named after the current time, e.g. image_123.png at 123 ms,
     * and writes the bitmap into it as PNG. Returns the row's URI, or null if the insert gives
     * none or any step throws.
     */
    private fun saveBitmap(bitmap: Bitmap): Uri? = try {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, MIMETYPE_PNG)
        }
        val resolver = bridge.activity.contentResolver
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also { uri ->
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it) }
        }
    } catch (exception: Exception) {
        null
    }

    private fun shareBitmap(bitmap: Bitmap) {
        val activity = bridge.activity
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it) }.toByteArray()
        // The fixed path cacheDir/shared_images/image.png means each share overwrites the previous
        // file.
        val file = AndroidFileCreator().storeInLocalFile(bytes, File(activity.cacheDir, SHARE_PATH), SHARE_FILENAME)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(MIMETYPE_PNG)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, App.FILE_PROVIDER_AUTHORITY, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null title leaves the chooser's title to the system.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_START_POSITION = "startPosition"
        const val ERROR_MISSING_IMAGES = "Must provide images"
        const val MIMETYPE_PNG = "image/png"
        const val PNG_QUALITY = 100
        const val SHARE_PATH = "shared_images"
        const val SHARE_FILENAME = "image.png"
    }
}
