// Stand-in for the editor SDK's thread helpers: main-thread posting, a sequenced worker, the GL render thread.
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import ly.img.android.r.e.h_2

/**
 * Runs work on the main thread, inline if already there, or blocks on a latch for its result. A
 * daemon Worker runs tasks in order, a ReplaceThreadRunnable dropping queued ones of its id; the
 * h_2 render thread is dropped at zero users.
 */
object ThreadUtils {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
  private val sequencedWorker by lazy { Worker() }
  private var glRender: h_2? = null
  private var glRenderUsers = 0

  @JvmStatic fun thisIsUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

  @JvmStatic fun runOnMainThread(runnable: Runnable) {
    if (thisIsUiThread()) runnable.run() else mainHandler.post(runnable)
  }

  @JvmStatic fun runOnMainThread(block: () -> Unit) = runOnMainThread(Runnable(block))

  @JvmStatic fun postToMainThread(runnable: Runnable) = mainHandler.post(runnable)

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T> syncWithMainThread(block: () -> T): T {
    if (thisIsUiThread()) return block()
    val sync = ThreadSync()
    mainHandler.post(SyncMainJob(sync, block))
    return sync.await() as T
  }

  @JvmStatic fun getWorker(): Worker = sequencedWorker

  @JvmStatic @Synchronized fun getGlRender(): h_2 =
    glRender?.takeIf { it.isAlive } ?: h_2().also { glRender = it; it.start() }

  @JvmStatic @Synchronized fun acquireGlRender() {
    glRenderUsers++
    getGlRender()
  }

  @JvmStatic @Synchronized fun saveReleaseGlRender() {
    if (--glRenderUsers <= 0) {
      glRenderUsers = 0
      glRender?.let { glRender = null; it.n(Runnable { ReleaseGlRender(it) }) }
    }
  }

  /** One worker thread; its tasks run in the order they are added. */
  class Worker : Thread("ImglyWorker") {
    private val queue = LinkedBlockingDeque<Runnable>()

    init { isDaemon = true; start() }

    fun addTask(task: Runnable) {
      if (task is ReplaceThreadRunnable) queue.removeIf { it is ReplaceThreadRunnable && it.id == task.id }
      queue.put(task)
    }

    override fun run() {
      while (true) try { queue.take().run() } catch (e: Exception) { e.printStackTrace() }
    }
  }

  abstract class MainThreadRunnable : Runnable {
    operator fun invoke() = runOnMainThread(this)
  }

  abstract class SequencedThreadRunnable(val id: String) : Runnable {
    operator fun invoke() = getWorker().addTask(this)
  }

  /** A task that replaces a pending one with the same id. */
  abstract class ReplaceThreadRunnable(val id: String) : Runnable {
    operator fun invoke() = getWorker().addTask(this)
  }

  class ThreadSync {
    private val latch = CountDownLatch(1)
    private var result: Any? = null

    fun jobDone(result: Any?) { this.result = result; latch.countDown() }

    fun await(): Any? { latch.await(); return result }
  }
}
