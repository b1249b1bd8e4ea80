/*
 * Defines the three places an image can come from, as a sealed type, so a when over them can cover
 * every case. Each variant wraps one string and writes only that string to a Parcel. Its CREATOR
 * reads the string back, and the non-null assertion fails if a null string comes back.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable

sealed interface ImageSource : Parcelable {
    /**
     * Holds only the part after the data URL header, the text after the first comma, as
     * GalleryItem.build produces it.
     */
    data class Base64(val data: String) : ImageSource {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Base64> {
                override fun createFromParcel(parcel: Parcel): Base64 = Base64(parcel.readString()!!)

                override fun newArray(size: Int): Array<Base64?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(data)
        }
    }

    /**
     * Holds the path with the offline URL prefix already removed.
     */
    data class LocalFile(val path: String) : ImageSource {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LocalFile> {
                override fun createFromParcel(parcel: Parcel): LocalFile = LocalFile(parcel.readString()!!)

                override fun newArray(size: Int): Array<LocalFile?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(path)
        }
    }

    /**
     * Keeps the URL exactly as given, without lowercasing it.
     */
    data class OnlineUrl(val url: String) : ImageSource {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OnlineUrl> {
                override fun createFromParcel(parcel: Parcel): OnlineUrl = OnlineUrl(parcel.readString()!!)

                override fun newArray(size: Int): Array<OnlineUrl?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }
    }
}
