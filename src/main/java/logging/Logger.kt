package logging

import timber.log.Timber

/**
 * The app's logger, called under this one name: Timber's forest of trees, with the short and the
 * long names the callers use for each level.
 */
object Logger {
    object Forest {
        fun plant(tree: Timber.Tree) = Timber.plant(tree)
    }

    abstract class Tree : Timber.Tree()

    open class DebugTree : Timber.DebugTree()

    fun d(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun d(throwable: Throwable) = Timber.d(throwable)

    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun log(message: String, vararg args: Any?) = Timber.i(message, *args)

    fun e(message: String, vararg args: Any?) = Timber.e(message, *args)

    fun error(message: String, vararg args: Any?) = Timber.e(message, *args)

    fun logException(throwable: Throwable, message: String? = null) = Timber.e(throwable, message)
}
