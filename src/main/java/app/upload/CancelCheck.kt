package app.upload

/**
 * Callback to check whether a job was cancelled.
 */
interface CancelCheck {
    /**
     * True if the job should be cancelled.
     */
    fun isCancelled(): Boolean
}
