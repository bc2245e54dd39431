package app.util.collections

/**
 * Unlike get, this throws NoSuchElementException for a missing key unless the map supplies an
 * implicit default.
 */
internal inline fun <K, V> Map<K, V>.getValue(key: K): V {
    if (this is MapWithDefault<K, V>)
        return getOrImplicitDefault(key)
    val value = get(key)
    // A null value is only valid when the key is actually present
    if (value == null && !containsKey(key))
        throw NoSuchElementException("Key $key is missing in the map.")
    @Suppress("UNCHECKED_CAST")
    return value as V
}

/**
 * A hash table capacity that holds expectedSize entries at the default load factor 0.75 without
 * growing.
 */
internal fun mapCapacity(expectedSize: Int): Int =
    if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1f).toInt()
