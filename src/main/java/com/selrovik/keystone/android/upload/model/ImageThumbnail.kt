/*
 * Fixed set of thumbnail sizes, each with a pixel size, a label returned by string(), square and
 * cacheable flags, and a tempSizeMax string; only SIZE_200_C is square and cacheable.
 */
package com.selrovik.keystone.android.upload.model

enum class ImageThumbnail constructor(
    @get:JvmName("size") val size: Int,
    private val sizeString: String,
    val isSquare: Boolean,
    val isCacheble: Boolean,
    @get:JvmName("tempSizeMax") val tempSizeMax: String
) {
    SIZE_200_C(200, "200c", true, true, "50"),
    SIZE_240_H(240, "240h", false, false, "150"),
    SIZE_480_H(480, "480h", false, false, "300"),
    SIZE_720_H(720, "720h", false, false, "500"),
    SIZE_1080_H(1080, "1080h", false, false, "1000");

    fun string(): String {
        return sizeString
    }
}
