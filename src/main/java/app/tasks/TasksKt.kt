package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends the current coroutine until the [task] is completed or canceled.
 */
suspend fun <T: Any?> await(
    task: Task<T>
): T {
    // Passes no token source, so cancelling the caller does not cancel the task.
    return awaitInternal(task, null)
}

/**
 * Suspends the current coroutine until the [task] is completed or canceled.
 * Coroutine is canceled if [task] gets canceled; cancelling the coroutine cancels [cancellationTokenSource].
 */
private suspend fun <T: Any?> awaitInternal(
    task: Task<T>,
    cancellationTokenSource: CancellationTokenSource?
): T {
    // An already-completed task returns or throws at once, without suspending.
    if (task.isComplete) {
        val e = task.exception
        return if (e == null) {
            if (task.isCanceled) {
                // A task cancelled without an exception reaches the caller as
                // CancellationException.
                throw CancellationException("Task $task was cancelled normally.")
            } else {
                task.result
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener(DirectExecutor) {
            val e = it.exception
            if (e == null) {
                if (it.isCanceled) {
                    // Cancelling the continuation makes the awaiting caller see
                    // CancellationException, matching the completed-task path.
                    cont.cancel()
                } else {
                    cont.resume(it.result)
                }
            } else {
                cont.resumeWithException(e)
            }
        }
        // Only when a source is given does cancelling the coroutine also cancel the task.
        if (cancellationTokenSource != null) {
            cont.invokeOnCancellation {
                cancellationTokenSource.cancel()
            }
        }
    }
}
