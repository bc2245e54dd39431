package ly.img.android.pesdk.ui.utils

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.utils.VectorUtils

/**
 * Some global util's for views.
 */
object ViewUtils {
  /**
   * One scratch buffer is shared by every call here to avoid allocations. Each caller reads it
   * straight after getLocationOnScreen fills it.
   */
  private val pos = IntArray(2)

  /**
   * Loop over all childs of the view and pass every child to the listener
   * this method also check if the view is a viewGroup
   *
   * if recursive is false the sub childs will not get visit by the listener
   *
   * @param view             the view
   * @param recursive if true the method will dive in the hierarchy
   * @param block       the listener that will pass the child
   */
    fun eachChild(view: View, recursive: Boolean = true, block: (View) -> Unit) {
        // A plain View has no children, so block is never called. The passed view itself is never
        // handed to block.
        if (view is ViewGroup) {
            val count = view.childCount
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                block(child)
                // This passes only block, so deeper levels run with the default recursive = true.
                if (recursive) eachChild(child, block = block)
            }
        }
    }

  @JvmStatic
  fun getOriginScreenViewY(view: View?): Float {
    // Removes translationY to get the untranslated top. For example, a screen y of 300 with
    // translationY 50 gives 250. A null view gives 0.
    return if (view != null) {
      view.getLocationOnScreen(pos)
      (pos[1] - view.translationY)
    } else {
      0f
    }
  }

  private fun matchViewArea(view: View, rect: Rect) {
    val frame = obtainScreenVisibleDisplayFrame(view)
    val viewFrame = RectRecycler.obtain(rect)
    // Size comes from rect. The offset is rect's top-left minus the view's current visible frame.
    val layoutParams = view.layoutParams!!
    layoutParams.width = rect.width()
    layoutParams.height = rect.height()

    view.translationX = viewFrame.left.toFloat() - frame.left
    view.translationY = viewFrame.top.toFloat() - frame.top
  }

  /**
   * Get the Area of the frame that the view in question has.
   * The function will cut out the given views that may overlap with the view in question
   *
   * @param     frameView      the view that will be cut to fit in a area without the `views` overlap
   * @param     verticalViews  a list of views that may overlap with the `frameView`
   * @return the area of the `frameView` without any overlap with any given `views`
   */
  private fun obtainContentOverlapFreeViewArea(frameView: View, vararg verticalViews: View?): Rect {
    val rect = obtainScreenVisibleDisplayFrame(frameView)
    // Padding is removed before cutting the overlaps and added back afterwards, so the returned
    // area includes the padding again.
    rect.left += frameView.paddingLeft
    rect.right -= frameView.paddingRight
    rect.top += frameView.paddingTop
    rect.bottom -= frameView.paddingBottom

    for (item in verticalViews) {

      if (item == null) continue
      val originTop = getOriginScreenViewY(item)
      val originBottom = originTop + item.height

      VectorUtils.cutVerticalIntersection(rect, originTop, originBottom)
    }
    rect.left -= frameView.paddingLeft
    rect.right += frameView.paddingRight
    rect.top -= frameView.paddingTop
    rect.bottom += frameView.paddingBottom
    return rect
  }

  /**
   * Returns the visible part of the screen based on view frame
   *
   * @param view the view
   * @return the rect representing the main parent viewFrame
   */
  @SuppressLint("CheckResult")
  @JvmStatic
  fun obtainScreenVisibleDisplayFrame(view: View): Rect {
    // Android's Rect.intersect leaves viewRect unchanged when the two rects do not overlap. Its
    // result is ignored, hence CheckResult.
    view.getLocationOnScreen(pos)

    val viewRect = RectRecycler.obtain(pos[0], pos[1], pos[0] + view.width, pos[1] + view.height)
    val outRect = RectRecycler.obtain()
    view.getWindowVisibleDisplayFrame(outRect)
    viewRect.intersect(outRect)
    // Only the scratch rect is recycled. The returned viewRect belongs to the caller.
    RectRecycler.recycle(outRect)

    return viewRect
  }

  @JvmStatic
  fun setSizeToFreeContainerAreaWithoutOverlapping(fullView: View, container: View, vararg withoutOverlap: View?) {
    val rect = obtainContentOverlapFreeViewArea(container, *withoutOverlap)
    ViewUtils.matchViewArea(fullView, rect)
  }
}
