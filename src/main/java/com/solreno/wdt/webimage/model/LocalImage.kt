/*
 * Identifies a thumbnail for Glide and carries it across Parcels. Identity is fileId and
 * resolution joined by an underscore, and it drives the disk cache key, equals and hashCode, so
 * the thumbnail bytes never affect equality. Key bytes and hash are computed lazily and written to
 * the parcel along with the other fields.
 */
package com.solreno.wdt.webimage.model

import android.os.Parcel
import android.os.Parcelable
import com.bumptech.glide.load.Key
import java.security.MessageDigest

class LocalImage(
    private val fileId: String,
    private val resolution: String,
    val thumbnail: ByteArray
): Key, Parcelable {
    
    private var cachedKeyBytes: ByteArray? = null
    private var cachedHash: Int = 0

    /**
     * Reads in exactly the order writeToParcel writes: fileId, resolution, thumbnail, key bytes,
     * then hash.
     */
    constructor(parcel: Parcel) : this(
        fileId = parcel.readString()!!,
        resolution = parcel.readString()!!,
        thumbnail = parcel.createByteArray()!!) {
        cachedKeyBytes = parcel.createByteArray()
        cachedHash = parcel.readInt()
    }

    private fun getKeyBytes(): ByteArray {
        if (cachedKeyBytes == null) {
            cachedKeyBytes = getKey().toByteArray(Key.CHARSET)
        }
        return cachedKeyBytes!!
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(getKeyBytes())
    }

    fun getKey() = "${fileId}_${resolution}"

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        // Requires the exact same class, so a subclass instance is never equal.
        return when (LocalImage::class.java == other?.javaClass) {
            true -> (other as LocalImage).getKey() == getKey()
            false -> false
        }
    }

    override fun hashCode(): Int {
        // Zero means not yet computed; a key whose hash is 0 is simply recomputed each call, with
        // the same result.
        if (cachedHash == 0) {
            cachedHash = getKey().hashCode()
        }
        return cachedHash
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileId)
        parcel.writeString(resolution)
        parcel.writeByteArray(thumbnail)
        parcel.writeByteArray(cachedKeyBytes)
        parcel.writeInt(cachedHash)
    }

    companion object CREATOR : Parcelable.Creator<LocalImage> {
        override fun createFromParcel(parcel: Parcel): LocalImage = LocalImage(parcel)

        override fun newArray(size: Int): Array<LocalImage?> = arrayOfNulls(size)
    }
}
