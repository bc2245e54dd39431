// Stand-in for the editor SDK's GL render thread: runs queued work in order on its own thread (no GL context).
package ly.img.android.r.e

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

open class h_2 : Thread("GlRenderThread") {
  private val queue = LinkedBlockingQueue<Runnable>()
  @Volatile private var running = true

  init { isDaemon = true }

  /** Queue work on this thread. */
  fun n(runnable: Runnable) = queue.put(runnable)

  override fun run() {
    while (running) queue.poll(50, TimeUnit.MILLISECONDS)?.run()
  }

  fun terminateSync(wait: Boolean) {
    running = false
    if (wait && currentThread() !== this) join()
  }
}
