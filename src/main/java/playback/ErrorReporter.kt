/*
 * Writes the throwable's message and stack trace to the Android error log.
 */
package playback

import android.util.Log

object ErrorReporter {
    fun report(error: Throwable) {
        Log.e("ErrorReporter", error.message, error)
    }
}
