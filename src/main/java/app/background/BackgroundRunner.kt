/*
 * Declares a suspendable background task and an optional nullable Long scheduling value.
 */
package app.background

interface BackgroundRunner {
    val scheduleBackgroundRunIn: Long?
    suspend fun backgroundRun()
}
