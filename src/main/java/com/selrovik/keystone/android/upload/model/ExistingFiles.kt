/*
 * Snapshot of already-known files indexed four ways: by name to a single string, and by hash, size
 * and date to lists of strings. sizeMap and dateMap are keyed by primitive longs. isHashSupported
 * travels with the maps, and hashMap may be null.
 */
package com.selrovik.keystone.android.upload.model

import androidx.collection.LongSparseArray

class ExistingFiles(
    val nameMap: Map<String, String>,
    val hashMap: Map<String, List<String>>?,
    val sizeMap: LongSparseArray<List<String>>,
    val dateMap: LongSparseArray<List<String>>,
    val isHashSupported: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExistingFiles

        if (nameMap != other.nameMap) return false
        if (hashMap != other.hashMap) return false
        if (sizeMap != other.sizeMap) return false
        if (dateMap != other.dateMap) return false
        if (isHashSupported != other.isHashSupported) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nameMap.hashCode()
        // hashMap is nullable; Kotlin's hashCode on a null receiver yields 0, so a null map hashes
        // without throwing, matching the null-safe == used in equals.
        result = 31 * result + hashMap.hashCode()
        result = 31 * result + sizeMap.hashCode()
        result = 31 * result + dateMap.hashCode()
        result = 31 * result + isHashSupported.hashCode()
        return result
    }

    override fun toString(): String {
        return "ExistingFiles(nameMap=$nameMap, hashMap=$hashMap, sizeMap=$sizeMap, dateMap=$dateMap, isHashSupported=$isHashSupported)"
    }
}
