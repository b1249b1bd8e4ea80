/*
 * Turns one JSON image description into a gallery item and lets that item travel through an
 * Android Parcel. The build factory sorts the URL into a local file, inline data or online source,
 * and picks the item type from the file extension. The parcel reader must read fields in the same
 * order that writeToParcel writes them.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable
import com.fendator.capacitor.plugin.kvStore.offlineResources.ResourceUrlScraper
import java.util.Locale
import org.json.JSONObject

data class GalleryItem(
    var source: ImageSource,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String
) : Parcelable {
    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val PREFIX_DATA_URL = "data:"

        private const val FILE_EXTENSION_GIF = "gif"

        @JvmField
        val CREATOR = object : Parcelable.Creator<GalleryItem> {
            // Reads source, width, height, type and title in exactly the order writeToParcel
            // writes them, so changing one side alone breaks the other.
            override fun createFromParcel(parcel: Parcel): GalleryItem = GalleryItem(
                parcel.readParcelable<ImageSource>(GalleryItem::class.java.classLoader)!!,
                parcel.readInt(),
                parcel.readInt(),
                GalleryItemType.CREATOR.createFromParcel(parcel),
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<GalleryItem?> = arrayOfNulls(size)
        }

        fun build(imageObject: JSONObject, offlineUrlPrefix: String): GalleryItem {
            val sourceUrl = imageObject.optString(KEY_URL)
            // The offline prefix test runs on the raw URL, so it is case-sensitive, while the data
            // URL test below is not: "DATA:image/png;base64,AAA" lowercases to start with "data:"
            // and keeps the payload "AAA".
            val imageSource: ImageSource = if (sourceUrl.startsWith(offlineUrlPrefix)) {
                ImageSource.LocalFile(sourceUrl.removePrefix(offlineUrlPrefix))
            } else {
                val urlString = sourceUrl.lowercase(Locale.ROOT)
                // If the data URL has no comma, indexOf gives -1, the start index becomes 0, and
                // the whole URL is kept as the payload.
                if (urlString.startsWith(PREFIX_DATA_URL)) {
                    // keep only the payload after the data URL header
                    val imageData = sourceUrl.substring(sourceUrl.indexOf(',') + 1, sourceUrl.length)
                    ImageSource.Base64(imageData)
                } else {
                    ImageSource.OnlineUrl(sourceUrl)
                }
            }

            // The extension comes from the raw URL, and the comparison is exact, so only a
            // returned value equal to lowercase "gif" gives GIF_IMAGE.
            val itemType = ResourceUrlScraper.getFileExtension(sourceUrl).run {
                if (this == FILE_EXTENSION_GIF) {
                    GalleryItemType.GIF_IMAGE
                } else {
                    GalleryItemType.IMAGE
                }
            }

            // A missing width or height falls back to 0, and a missing title falls back to an
            // empty string.
            return GalleryItem(
                source = imageSource,
                type = itemType,

                width = imageObject.optInt(KEY_WIDTH, 0),
                height = imageObject.optInt(KEY_HEIGHT, 0),
                title = imageObject.optString(KEY_TITLE, "")
            )
        }
    }

    override fun describeContents(): Int = 0

    /**
     * This field order is the parcel format that CREATOR reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(source, flags)
        dest.writeInt(width)
        dest.writeInt(height)
        type.writeToParcel(dest, flags)
        dest.writeString(title)
    }
}
