package logdelegate

/** Receives the logs that LogRouter routes, one method a level. */
interface LogDelegate {
    fun verbose(tag: String, message: String)
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun error(tag: String, message: String)
    /** A failure that should never happen. */
    fun logError(tag: String, message: String)
    fun debug(tag: String, message: String, throwable: Throwable)
    fun warn(tag: String, message: String, throwable: Throwable)
    fun error(tag: String, message: String, throwable: Throwable)
    /** A failure that should never happen, with its cause. */
    fun errorWithTrace(tag: String, message: String, throwable: Throwable)
    fun isLoggable(priority: Int): Boolean
}
