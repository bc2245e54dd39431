/*
 * Seven parameter constants, each paired with the camel-case key string held in title.
 */
package com.solreno.wdt.photoview

enum class Params(val title: String) {
    BASE_IMAGE_URI("baseImageUri"),
    BASE_VIDEO_URI("baseVideoUri"),
    FILE_ID("fileId"),
    HASH("hash"),
    HEIGHT("height"),
    MIME_TYPES("mimeTypes"),
    WIDTH("width")
}
