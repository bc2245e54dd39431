package app.util.collections.builders

/**
 * A set that collects elements in insertion order until build() hands it out as a read-only set.
 */
internal class SetBuilder<E>(private val backing: MutableSet<E> = LinkedHashSet()) : MutableSet<E> by backing {
    fun build(): Set<E> = backing
}
