/*
 * Immutable pairing of a position with the value found there.
 */
package app.util.collections

data class IndexedValue<out T>(val index: Int, val value: T)
