/*
 * Installs a Router as FLog's logging delegate, so each FLog call ends in the given LogDelegate.
 * Router keeps its own minimum level, starting at verbose, and a level is loggable only when it
 * passes that level and the delegate accepts it too. wtf calls reach logError or errorWithTrace,
 * and log picks a method by priority.
 */
package logdelegate

import android.util.Log
import com.facebook.common.logging.FLog
import com.facebook.common.logging.LoggingDelegate

/**
 * Routes the logs of React Native and its image pipeline (FLog) to one LogDelegate. Verbose and
 * info logs with a throwable, which have no method of their own there, go to debug's.
 */
object LogRouter {
    @JvmStatic
    fun setDelegate(delegate: LogDelegate) {
        FLog.setLoggingDelegate(Router(delegate))
    }

    private class Router(private val delegate: LogDelegate) : LoggingDelegate {
        /**
         * Only isLoggable and the getter read this. The v through wtf methods forward without
         * checking it.
         */
        private var minimumLevel = Log.VERBOSE

        override fun setMinimumLoggingLevel(level: Int) {
            minimumLevel = level
        }

        override fun getMinimumLoggingLevel() = minimumLevel

        /**
         * Example: with the minimum at WARN, INFO fails whatever the delegate says, and ERROR
         * passes only if delegate.isLoggable(ERROR) is true.
         */
        override fun isLoggable(level: Int) = level >= minimumLevel && delegate.isLoggable(level)

        override fun v(tag: String, msg: String) = delegate.verbose(tag, msg)

        override fun v(tag: String, msg: String, tr: Throwable) = delegate.debug(tag, msg, tr)

        override fun d(tag: String, msg: String) = delegate.debug(tag, msg)

        override fun d(tag: String, msg: String, tr: Throwable) = delegate.debug(tag, msg, tr)

        override fun i(tag: String, msg: String) = delegate.info(tag, msg)

        override fun i(tag: String, msg: String, tr: Throwable) = delegate.debug(tag, msg, tr)

        override fun w(tag: String, msg: String) = delegate.warn(tag, msg)

        override fun w(tag: String, msg: String, tr: Throwable) = delegate.warn(tag, msg, tr)

        override fun e(tag: String, msg: String) = delegate.error(tag, msg)

        override fun e(tag: String, msg: String, tr: Throwable) = delegate.error(tag, msg, tr)

        override fun wtf(tag: String, msg: String) = delegate.logError(tag, msg)

        override fun wtf(tag: String, msg: String, tr: Throwable) = delegate.errorWithTrace(tag, msg, tr)

        /**
         * Any priority outside VERBOSE to ERROR, such as Log.ASSERT, falls to logError.
         */
        override fun log(priority: Int, tag: String, msg: String) =
            when (priority) {
                Log.VERBOSE -> delegate.verbose(tag, msg)
                Log.DEBUG -> delegate.debug(tag, msg)
                Log.INFO -> delegate.info(tag, msg)
                Log.WARN -> delegate.warn(tag, msg)
                Log.ERROR -> delegate.error(tag, msg)
                else -> delegate.logError(tag, msg)
            }
    }
}
