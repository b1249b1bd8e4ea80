/*
 * Binds one GalleryItem to a pager page's ImageView by loading it with Coil. Online items load by
 * URL, local items as a File, and embedded items from their decoded Base64 bytes. GIF items get
 * Coil's GifDecoder so they decode as animated images; all others use the default decoders.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.util.Base64
import android.widget.ImageView
import coil.decode.GifDecoder
import coil.load
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.stfalcon.imageviewer.StfalconImageViewer
import java.io.File

class GalleryViewHolder(private val imageView: ImageView) : StfalconImageViewer.ViewHolder<GalleryItem> {
    override fun bind(position: Int, image: GalleryItem) {
        val data: Any = when (val source = image.source) {
            is ImageSource.OnlineUrl -> source.url
            is ImageSource.LocalFile -> File(source.path)
            is ImageSource.Base64 -> Base64.decode(source.data, Base64.DEFAULT)
        }
        imageView.load(data) {
            if (image.type == GalleryItemType.GIF_IMAGE) decoderFactory(GifDecoder.Factory())
        }
    }

    companion object {
        fun buildViewHolder(imageView: ImageView) = GalleryViewHolder(imageView)
    }
}
