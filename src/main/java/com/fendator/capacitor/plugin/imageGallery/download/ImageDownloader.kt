/*
 * Loads an image with Coil from a URL, a local file or base64 data, and then either saves it once
 * a write-permission job runs or shares it. download and share both go through
 * enqueueDownloadRequest, which turns the source into Coil request data and enqueues it with
 * target callbacks that choose the next step. Only BitmapDrawable results can be saved or shared.
 */
package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import coil.ImageLoader
import coil.request.ImageRequest
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator

class ImageDownloader(
    private val imageLoader: ImageLoader,
    private val imageRequestBuilder: ImageRequest.Builder,
    private val saveBitmapInContext: (Bitmap) -> Uri?,
    private val shareBitmapInContext: (Bitmap) -> Unit,
    private val writePermissionJobExecutor: () -> WritePermissionJobExecutor,
) {
    /**
     * Created on first use, which only a LocalFile source causes.
     */
    private val fileCreator: FileCreator by lazy { AndroidFileCreator() }

    fun download(
        imageSource: ImageSource,
        onDownloadFinished: (Boolean) -> Unit
    ) {
        // The result is true only when the save callback returns a non-null Uri.
        val onSuccess: (Drawable) -> Unit = { drawable ->
            saveBitmapWithPermission(drawable, onDownloadFinished)
        }
        // Any load failure reports false, and nothing is saved.
        val onError: () -> Unit = { onDownloadFinished(false) }
        enqueueDownloadRequest(imageSource, onSuccess, onError)
    }

    fun share(imageSource: ImageSource) {
        val onSuccess: (Drawable) -> Unit = ::shareBitmap
        // A share with a failed load ends silently, with no callback.
        val onError: () -> Unit = { }
        enqueueDownloadRequest(imageSource, onSuccess, onError)
    }

    fun saveBitmapWithPermission(
        result: Drawable?,
        onSaveFinished: (Boolean) -> Unit
    ) {
        // A null or non-bitmap drawable reports false at once, without asking for permission.
        val bitmap = result?.let {
            (result as? BitmapDrawable)?.bitmap
        } ?: run {
            onSaveFinished(false)
            return
        }
        // A new executor comes from the factory on each save, and saving happens only inside the
        // job it performs.
        writePermissionJobExecutor().perform { onSaveFinished(saveBitmapInContext(bitmap) != null) }
    }

    fun shareBitmap(result: Drawable?) {
        // A drawable that is not a BitmapDrawable is dropped without notice.
        result?.let {
            val bitmap = (result as? BitmapDrawable)?.bitmap
            bitmap?.let { shareBitmapInContext(it) }
        }
    }

    fun enqueueDownloadRequest(
        imageSource: ImageSource,
        onSuccess: (Drawable) -> Unit,
        onError: () -> Unit

    ) {
        // Malformed base64 makes Base64.decode throw IllegalArgumentException before any request
        // is enqueued.
        val modelSource: Any = when (imageSource) {
            is ImageSource.OnlineUrl -> imageSource.url
            is ImageSource.LocalFile -> fileCreator.getNewFile(imageSource.path)
            is ImageSource.Base64 -> Base64.decode(imageSource.data, Base64.DEFAULT)
        }

        // The one injected builder is reused, and each call overwrites its data and target.
        val request = imageRequestBuilder.data(modelSource)
            .target(onSuccess = onSuccess, onError = { onError() })
            .build()

        imageLoader.enqueue(request)
    }
}
