/*
 * Builds a value from the first caller's argument under a lock and caches it; later calls return
 * it and ignore their argument.
 */
package app.upload

/**
 * Thread-safe lazy value that can accept one parameter.
 */
open class LazyValue<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    fun getInstance(arg: A): T {
        return value ?: synchronized(this) {
            value ?: creator!!.invoke(arg).also {
                value = it
                // Clearing the factory drops whatever it captured once the value is stored.
                creator = null
            }
        }
    }
}
