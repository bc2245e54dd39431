/*
 * Wraps an executor so queued commands reach it one at a time. Each command is wrapped so that
 * scheduleNext runs after it finishes, even if it throws, and that hands the next queued wrapper
 * to the executor. The lock guards both the queue and active.
 */
package app.database

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * This class provides sequential execution of tasks on the given executor.
 */
class SerialExecutor(private val executor: Executor) : Executor {

    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null
    private val lock = Any()

    override fun execute(command: Runnable) {
        synchronized(lock) {
            tasks.offer(Runnable {
                try {
                    command.run()
                } finally {
                    scheduleNext()
                }
            })
            // Only start the chain when nothing is running; otherwise the running wrapper's
            // finally picks up the new task.
            if (active == null) {
                scheduleNext()
            }
        }
    }

    fun scheduleNext() {
        synchronized(lock) {
            active = tasks.poll()
            active?.let {
                executor.execute(it)
            }
        }
    }
}
