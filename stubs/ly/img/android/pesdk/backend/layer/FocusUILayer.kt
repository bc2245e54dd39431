// Stand-in for the editor SDK's focus UI layer: marks the focus point over the stage.
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

class FocusUILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {
  override val isRelativeToCrop = false
  private val paint = Paint().apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2 * uiDensity }

  init { willDrawUi = true }

  override fun onDrawUI(canvas: Canvas) {
    val focus = stateHandler.getStateModel(FocusSettings::class.java)
    val point = floatArrayOf(focus.focusX.toFloat() * showState.imageRect.width(), focus.focusY.toFloat() * showState.imageRect.height())
    showState.obtainWorldTransformation().apply { mapPoints(point) }.recycle()
    canvas.drawCircle(point[0], point[1], 12 * uiDensity, paint)
  }

  /**
   * Touches are ignored in this stub, so this layer only draws the focus point and never moves it,
   * whereas the SDK's focus layer lets the user move the focus with gestures.
   */
  override fun onMotionEvent(event: TransformedMotionEvent) {}

  override fun doRespondOnClick(event: TransformedMotionEvent) = false
}
