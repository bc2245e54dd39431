package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.utils.TransformedMotionEvent

/** A layer of the editor stage: it is sized, attached, activated and fed touch events by the preview. */
interface LayerI {
  val isRelativeToCrop: Boolean

  fun onSizeChanged(width: Int, height: Int)

  fun setImageRect(rect: Rect) {}

  fun onActivated()

  fun onDeactivated()

  fun onAttached(): Boolean

  fun onDetached(): Boolean

  fun onMotionEvent(event: TransformedMotionEvent)

  fun doRespondOnClick(event: TransformedMotionEvent): Boolean
}
