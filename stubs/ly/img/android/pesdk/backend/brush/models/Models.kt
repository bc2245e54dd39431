// Stand-in for the editor SDK's brush models: a brush, the strokes (paint chunks) drawn with it, and
// the painting that holds them, with its listeners and saved states.
package ly.img.android.pesdk.backend.brush.models

import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.backend.model.state.manager.Revertible

/** Size (relative to the image's shorter side), hardness 0..1 and colour. */
data class Brush(val size: Float, val hardness: Float, val color: Int) : Serializable

/** One stroke: the brush and its points, relative to the image. */
class PaintChunk(val brush: Brush) : Serializable {
  val points = ArrayList<FloatArray>()
  var isFinished = false
}

/** A list that is read while locked. */
class PaintChunkList : Serializable {
  private val items = ArrayList<PaintChunk>()
  @Transient private var lock = ReentrantLock()

  fun lock() = apply { (lock ?: ReentrantLock().also { lock = it }).lock() }
  fun unlock() = lock.unlock()
  fun size() = items.size
  val size get() = items.size
  operator fun get(index: Int) = items[index]
  internal fun edit(block: ArrayList<PaintChunk>.() -> Unit) { lock(); try { items.block() } finally { unlock() } }
}

class Painting : Revertible, Serializable {
  interface Callback {
    fun paintingHasChanged(painting: Painting)
    fun paintingChunkCreate(painting: Painting, newChunk: PaintChunk)
    fun paintingChunkDestroy(painting: Painting, removedChunk: PaintChunk)
    fun paintingChunkListChanged(painting: Painting)
  }

  val paintChunks = PaintChunkList()
  @Transient private var callbacks: MutableSet<Callback>? = null
  private val listeners get() = callbacks ?: LinkedHashSet<Callback>().also { callbacks = it }
  private var current: PaintChunk? = null

  fun addCallback(callback: Callback) { listeners.add(callback) }
  fun removeCallback(callback: Callback) { listeners.remove(callback) }

  fun startPaintChunk(brush: Brush) {
    val chunk = PaintChunk(brush)
    current = chunk
    paintChunks.edit { add(chunk) }
    listeners.toList().forEach { it.paintingChunkCreate(this, chunk) }
  }

  fun addPoint(point: FloatArray) {
    current?.points?.add(point.copyOf()) ?: return
    listeners.toList().forEach { it.paintingHasChanged(this) }
  }

  /** Ends the stroke; false if there was none. */
  fun finalizePaintChunk(): Boolean {
    val chunk = current ?: return false
    chunk.isFinished = true
    current = null
    return true
  }

  /** Drops a stroke that was never ended; false if there was none. */
  fun removeUnfinishedChunk(): Boolean {
    val chunk = current ?: return false
    current = null
    paintChunks.edit { remove(chunk) }
    listeners.toList().forEach { it.paintingChunkDestroy(this, chunk) }
    return true
  }

  override fun createSavedState(): Any = paintChunks.lock().let { list -> try { List(list.size()) { list[it] } } finally { list.unlock() } }

  @Suppress("UNCHECKED_CAST")
  override fun revertState(savedState: Any?) {
    paintChunks.edit { clear(); addAll(savedState as? List<PaintChunk> ?: emptyList()) }
    current = null
    listeners.toList().forEach { it.paintingChunkListChanged(this) }
  }
}
