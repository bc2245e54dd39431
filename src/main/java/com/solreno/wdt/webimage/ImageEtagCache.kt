package com.solreno.wdt.webimage

import java.util.concurrent.ConcurrentHashMap

/**
 * The ETag last served for each image, by cache key, sent back as If-None-Match.
 */
object ImageEtagCache {
    private val etags = ConcurrentHashMap<String, String>()

    fun getCachedValue(key: String): String? = etags[key]

    fun putEtag(key: String, etag: String) {
        etags[key] = etag
    }

    fun evictEtag(key: String) {
        etags.remove(key)
    }
}
