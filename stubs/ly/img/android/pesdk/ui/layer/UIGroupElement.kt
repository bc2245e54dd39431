// Stand-in for the editor SDK's group of sprite UI elements: children laid out and drawn in the group's own space.
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import java.util.concurrent.atomic.AtomicInteger

open class UIGroupElement : UIElement() {
  /** Adding an element here makes this group its parent. */
  val elements: MutableList<UIElement> = object : ArrayList<UIElement>() {
    override fun add(element: UIElement): Boolean {
      element.parent = this@UIGroupElement
      return super.add(element)
    }
  }

  override fun onDraw(canvas: Canvas) {
    elements.forEach { it.draw(canvas) }
  }

  /** The touchable child nearest to the screen position, among those within their touch tolerance. */
  fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
    onSize(worldWidth, worldHeight)
    return elements.filterIsInstance<TouchableUIElement>()
      .filter { it.visible && it.canRespondToTouchAt(screenPos) }
      .minByOrNull { it.getTouchDistanceInPixel(screenPos) }
  }

  companion object {
    private val lastId = AtomicInteger()

    @JvmStatic fun generateID() = lastId.incrementAndGet()
  }
}

fun <T : UIElement> T.alsoAddTo(elements: MutableList<UIElement>): T = also { elements.add(it) }

fun <T : UIElement> List<T>.alsoAddTo(elements: MutableList<UIElement>): List<T> = also { it.forEach { element -> elements.add(element) } }
