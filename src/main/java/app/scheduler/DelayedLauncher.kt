/*
 * Schedules a delayed call per token that stops that token's work through Launcher.stopWork after
 * timeoutMillis, which defaults to 90 minutes. cancel removes the token's pending runnable and
 * cancels it with the scheduler. The token-to-runnable map is guarded by lock.
 */
package app.scheduler

import androidx.work.RunnableScheduler
import java.util.concurrent.TimeUnit
import work.Launcher
import work.Token

class DelayedLauncher @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: Launcher,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {

    private val lock = Any()
    private val pendingTokens = mutableMapOf<Token, Runnable>()

    fun cancel(token: Token) {
        // unregister runnable inside the lock
        synchronized(lock) {
            // The map entry is removed under the lock, and the scheduler is cancelled outside it;
            // an unknown token does nothing.
            pendingTokens.remove(token)
        }?.let(runnableScheduler::cancel)
    }

    fun schedule(token: Token) {
        Runnable {
            launchDelayed(token)
        }.also {
            synchronized(lock) {
                // The runnable is registered before scheduling, so a cancel arriving right after
                // schedule can find it.
                pendingTokens[token] = it
            }
            runnableScheduler.scheduleWithDelay(timeoutMillis, it)
        }
    }

    private fun launchDelayed(token: Token) {
        launcher.stopWork(token, 3)
    }
}
