/*
 * Converts maps into a lazy sequence of entries or into a list of key-value pairs.
 */
package app.util.collections

public fun <K, V> Map<out K, V>.asSequence(): Sequence<Map.Entry<K, V>> =
        entries.asSequence()

public fun <K, V> Map<out K, V>.toList(): List<Pair<K, V>> =
        if (size == 0) {
            emptyList()
        } else {
            val iterator = entries.iterator()
            // Checking the iterator as well covers a map whose size is nonzero but which yields no
            // entries.
            if (!iterator.hasNext()) {
                emptyList()
            } else {
                val first = iterator.next()
                // One entry gives a singleton list; two or more fill an ArrayList presized to the
                // map's size, in entry order.
                if (!iterator.hasNext()) {
                    listOf(Pair(first.key, first.value))
                } else {
                    val result = ArrayList<Pair<K, V>>(size)
                    result.add(Pair(first.key, first.value))
                    do {
                        val item = iterator.next()
                        result.add(Pair(item.key, item.value))
                    } while (iterator.hasNext())
                    result
                }
            }
        }
