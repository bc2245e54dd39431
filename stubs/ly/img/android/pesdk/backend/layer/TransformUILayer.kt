// Stand-in for the editor SDK's crop UI layer: draws the crop frame over the stage.
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

class TransformUILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {
  override val isRelativeToCrop = false
  private val paint = Paint().apply { style = Paint.Style.STROKE; color = LINE_COLOR; strokeWidth = EDGE_THICKNESS * uiDensity }

  init { willDrawUi = true }

  override fun onDrawUI(canvas: Canvas) {
    val transformation = showState.obtainCanvasTransformation()
    val crop = stateHandler.getStateModel(TransformSettings::class.java).obtainCropRect()
    transformation.mapRect(crop)
    canvas.drawRect(crop, paint)
    crop.recycle()
    transformation.recycle()
  }

  /**
   * Touches do nothing in this stub, so the crop frame cannot be dragged or resized here, unlike
   * the SDK's crop layer, which handles them.
   */
  override fun onMotionEvent(event: TransformedMotionEvent) {}

  override fun doRespondOnClick(event: TransformedMotionEvent) = false

  companion object {
    @JvmField var EDGE_THICKNESS = 2f
    @JvmField var LINE_COLOR = Color.WHITE
  }
}
