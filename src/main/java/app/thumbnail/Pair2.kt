/*
 * Holds two values; equality compares both, and the hash XORs their hashes, with null taken as
 * zero.
 */
package app.thumbnail

class Pair2<F, S>(val first: F, val second: S) {

    override fun equals(other: Any?): Boolean {
        if (other !is Pair2<*, *>) {
            return false
        }

        return other.first == first && other.second == second
    }

    override fun hashCode(): Int {
        var hash = 0
        // Swapped pairs hash alike, since XOR ignores order.
        hash = hash xor (first?.hashCode() ?: 0)
        hash = hash xor (second?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        return "Pair{$first $second}"
    }

    companion object
}
