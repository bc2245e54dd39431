/*
 * Draws a filled circle centered in the view with a thin stroke ring around it, reading the same
 * styleable attributes as CropAspectView for its state-dependent fill and stroke colors. Colors
 * are resolved in drawableStateChanged and cached, and onDraw paints with them through one reused
 * Paint.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import ly.img.android.pesdk.ui.transform.R

class CropMaskView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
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

  init {
    uiDensity = resources.displayMetrics.density

    setWillNotDraw(false)

    val ta = attrs?.let {
      context.theme.obtainStyledAttributes(it, R.styleable.CropAspectView, defStyleAttr, 0)
    }

    strokeColorStateList = ta?.getColorStateList(R.styleable.CropAspectView_strokeColor)
    fillColorStateList = ta?.getColorStateList(R.styleable.CropAspectView_fillColor)
    ta?.recycle()

    // Resolves the initial colors from the lists just read.
    drawableStateChanged()
  }

  override fun drawableStateChanged() {
    super.drawableStateChanged()

    val state = drawableState
    currentStrokeColor = strokeColorStateList?.getColorForState(state, currentStrokeColor) ?: currentStrokeColor
    currentFillColor = fillColorStateList?.getColorForState(state, currentFillColor) ?: currentFillColor
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    val paint = paint
    paint.color = currentFillColor
    paint.style = Paint.Style.FILL
    paint.strokeWidth = 0f

    val strokePx = STROKE_WIDTH_IN_DP * uiDensity
    val cx = width / 2f
    val cy = height / 2f
    // The radius depends on width and the largest of left, top and bottom padding: width 200 with
    // all padding 10 gives cx 100 and r = 0.65 × 90 = 58.5.
    val r = 0.65f * (cx - Math.max(paddingLeft, Math.max(paddingTop, paddingBottom)))
    // The fill radius is reduced by the stroke width so the ring drawn next sits over the fill's
    // edge.
    canvas?.drawCircle(cx, cy, r - strokePx, paint)

    paint.color = currentStrokeColor
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = strokePx
    canvas?.drawCircle(cx, cy, r, paint)
  }

  companion object {
    private const val STROKE_WIDTH_IN_DP = 0.5f
  }
}
