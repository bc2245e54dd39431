/*
 * Map kind that getValue asks for a default instead of throwing on a missing key.
 */
package app.util.collections

internal interface MapWithDefault<K, out V> : Map<K, V> {

    fun getOrImplicitDefault(key: K): V
}
