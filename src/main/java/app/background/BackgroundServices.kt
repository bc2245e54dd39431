/*
 * Declares running and cancelling background services, plus a mutable reschedule flag.
 */
package app.background

interface BackgroundServices {
    suspend fun runBackgroundServices()
    var needsJobReschedule: Boolean
    fun cancelRunBackgroundServices(): Boolean
}
