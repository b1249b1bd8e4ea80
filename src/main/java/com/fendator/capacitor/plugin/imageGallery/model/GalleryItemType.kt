/*
 * Enum of gallery item kinds, made Parcelable by writing the constant's name and reading it back
 * with valueOf, so renaming a constant breaks parcels written under the old name.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable

enum class GalleryItemType : Parcelable {
    IMAGE,
    GIF_IMAGE;

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GalleryItemType> {
            override fun createFromParcel(parcel: Parcel): GalleryItemType = valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<GalleryItemType?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }
}
