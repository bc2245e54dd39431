/*
 * Pairs a key array with a callback; containsKey scans the array linearly.
 */
package app.route

open class KeyListCallback(
    private val keys: Array<String>, 
    private val callback: () -> Unit
) {
    fun containsKey(key: String): Boolean = key in keys
    fun runCallback() = callback()
}
