/*
 * Draws a filled rectangle with the proportions of aspect, centered in the padded area, and
 * outlines it with a thin stroke. Fill and stroke colors come from color state lists read from XML
 * attributes; drawableStateChanged resolves them for the current drawable state and caches them,
 * and onDraw paints with those cached values through one reused Paint. Assigning aspect triggers a
 * redraw.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.ui.transform.R

class CropAspectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
  internal var strokeColorStateList: ColorStateList? = null
  internal var fillColorStateList: ColorStateList? = null
  private val uiDensity: Float

  val paint by lazy {
    Paint().apply {
      isAntiAlias = true
      isFilterBitmap = true
    }
  }

  private var currentStrokeColor: Int = 0
  private var currentFillColor: Int = 0

  var aspect: Float = 0f
    set(value) {
      field = value
      invalidate()
    }

  init {
    uiDensity = resources.displayMetrics.density

    // A plain View skips onDraw unless this flag is cleared.
    setWillNotDraw(false)

    val ta = attrs?.let {
      context.theme.obtainStyledAttributes(it, R.styleable.CropAspectView, defStyleAttr, 0)
    }

    strokeColorStateList = ta?.getColorStateList(R.styleable.CropAspectView_strokeColor)
    fillColorStateList = ta?.getColorStateList(R.styleable.CropAspectView_fillColor)
    ta?.recycle()

    // Resolves the initial colors once both lists are read, before any later state change arrives.
    drawableStateChanged()
  }

  override fun drawableStateChanged() {
    super.drawableStateChanged()

    val state = drawableState
    // If a list is absent or has no entry for the state, the previously resolved color is kept.
    currentStrokeColor = strokeColorStateList?.getColorForState(state, currentStrokeColor) ?: currentStrokeColor
    currentFillColor = fillColorStateList?.getColorForState(state, currentFillColor) ?: currentFillColor
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    val paint = paint
    paint.color = currentFillColor
    paint.style = Paint.Style.FILL
    paint.strokeWidth = 0f

    // At density 2 the stroke is 1px; the fill rect is built from the padded size minus that width
    // and offset by padding plus half the stroke (floored), so the fill lies inside the outline.
    val strokePx = STROKE_WIDTH_IN_DP * uiDensity
    var cellRect = MultiRect.generateCenteredRect(aspect.toDouble(), 1.0, width.toDouble() - paddingLeft - paddingRight - strokePx, height.toDouble() - paddingTop - paddingBottom - strokePx)
    cellRect.offset(Math.floor(paddingLeft + strokePx / 2.0).toFloat(), Math.floor(paddingTop + strokePx / 2.0).toFloat())
    canvas?.drawRect(cellRect, paint)

    paint.color = currentStrokeColor
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = strokePx
    // The outline uses the full padded area; the stroke is drawn centered on its edges.
    cellRect = MultiRect.generateCenteredRect(aspect.toDouble(), 1.0, width.toDouble() - paddingLeft - paddingRight, height.toDouble() - paddingTop - paddingBottom)
    cellRect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
    canvas?.drawRect(cellRect, paint)

    cellRect.recycle()
  }

  companion object {
    private const val STROKE_WIDTH_IN_DP = 0.5f
  }
}
