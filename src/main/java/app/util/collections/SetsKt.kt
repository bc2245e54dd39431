package app.util.collections

public inline fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()

/**
 * Keeps insertion order; for example, 4 elements give capacity 6, since 4 / 0.75 + 1 truncates to
 * 6.
 */
public fun <T> linkedSetOf(vararg elements: T): Set<T> = elements.toCollection(LinkedHashSet(mapCapacity(elements.size)))

internal fun <T> Set<T>.toSetOptimized(): Set<T> = when (size) {
    0 -> emptySet()
    1 -> setOf(iterator().next())
    else -> this
}


public fun <T> setOf(vararg elements: T): Set<T> = elements.toSet()
