// Stand-in for the editor SDK's text drawer: lays a text out in lines of a given width (text size 1000)
// through android's StaticLayout, with a copy of its state for a worker thread.
package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class TextInBoundsDrawer {
  val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = TEXT_SIZE }
  var text = ""
    private set
  var width = 1
  private var autoWidth = false
  private var pushed = State(text, width, TextPaint(paint))

  val lineHeight: Float get() = paint.fontSpacing

  val workerSafe = WorkerSafe()

  fun setText(text: String, autoWidth: Boolean, paint: Paint = this.paint) {
    this.text = text
    this.autoWidth = autoWidth
    if (paint !== this.paint) this.paint.set(paint)
    this.paint.textSize = TEXT_SIZE
    if (autoWidth) width = naturalWidth()
  }

  /** Drops the width so that the next text sets it, when [autoWidth]. */
  fun invalidate(autoWidth: Boolean) {
    this.autoWidth = autoWidth
  }

  /** The width that fits the longest line, at most [maxWidth]; it becomes the drawer's width. */
  fun resetBoundsToFitSize(maxWidth: Int): Int {
    width = naturalWidth().coerceAtMost(maxWidth).coerceAtLeast(1)
    return width
  }

  fun pushStateToWorker() {
    pushed = State(text, width, TextPaint(paint))
  }

  fun getRealBounds(target: MultiRect): MultiRect = State(text, width, paint).bounds(target)

  private fun naturalWidth() = ceil(text.split('\n').maxOf { paint.measureText(it) }).toInt().coerceAtLeast(1)

  private class State(val text: String, val width: Int, val paint: TextPaint) {
    val layout: StaticLayout by lazy {
      StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1)).setAlignment(alignment()).build()
    }

    fun alignment() = when (paint.textAlign) {
      Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
      Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
      else -> Layout.Alignment.ALIGN_NORMAL
    }

    /** From the origin: the width by the lines' height. */
    fun bounds(target: MultiRect) = target.apply { set(0f, 0f, this@State.width.toFloat(), layout.height.toFloat()) }
  }

  /** The state last pushed, for the thread that renders the text. */
  inner class WorkerSafe {
    private var state = pushed
    val paint: TextPaint get() = state.paint

    fun update(): WorkerSafe = apply { state = pushed }

    fun getRealBounds(target: MultiRect): MultiRect = state.bounds(target)

    /** The real bounds with a fifth of a line around them, room for the background. */
    fun obtainRealRectWithBounds(): MultiRect = state.bounds(MultiRect.obtain()).addMargin(state.paint.fontSpacing / 5)

    /**
     * Draws the lines from the origin with the worker paint. [emojiPass] marks the pass that draws
     * the colour emoji; the text draws the same either way here.
     */
    fun draw(canvas: Canvas, emojiPass: Boolean) {
      val paint = state.paint
      // The layout keeps the paint it was made with: align a paint whose align changed.
      val textAlign = paint.textAlign
      paint.textAlign = Paint.Align.LEFT
      state.layout.draw(canvas)
      paint.textAlign = textAlign
    }
  }

  companion object {
    private const val TEXT_SIZE = 1000f

    /** Whether the text holds an emoji (a pictograph or dingbat). */
    @JvmStatic fun textContainsEmoji(text: String) = text.codePoints().anyMatch {
      it in 0x1F000..0x1FAFF || it in 0x2600..0x27BF || Character.getType(it) == Character.OTHER_SYMBOL.toInt() && it > 0xFF
    }
  }
}
