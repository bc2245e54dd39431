package app.util.collections

import app.util.collections.builders.SetBuilder
import java.util.Collections

/**
 * Only valid for a set from createSetBuilder. Any other Set fails the cast with
 * ClassCastException.
 */
internal inline fun <E> build(builder: Set<E>): Set<E> {
    return (builder as SetBuilder<E>).build()
}

/**
 * Creates an empty set builder, exposed as a set.
 */
fun <E> createSetBuilder(): Set<E> {
    return SetBuilder<E>()
}

/**
 * Returns an immutable set holding exactly one element.
 */
fun <T> setOf(element: T): Set<T> = Collections.singleton(element)
