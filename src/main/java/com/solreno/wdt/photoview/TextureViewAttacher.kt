/*
 * Builds and applies a transform for a TextureView so its content follows an ImageView.ScaleType
 * and can be zoomed about a focal point. baseMatrix holds the scale chosen by applyScaleType,
 * suppMatrix holds zoom plus bounds corrections, and getDrawMatrix combines them into drawMatrix,
 * which is passed to setTransform. applyScaleType sets the base scale and clears suppMatrix, so it
 * comes before zoomTo; zoomTo scales suppMatrix and reapplies once checkMatrixBounds has aligned
 * the result. The view is held weakly, and no transform is applied once it has been collected.
 */
package com.solreno.wdt.photoview

import android.graphics.Matrix
import android.graphics.RectF
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * minScale limits zoomTo, and scaleType picks both the base layout and how checkMatrixBounds
 * aligns content smaller than the view.
 */
class TextureViewAttacher(
    view: View,
    private val minScale: Float,
    private val scaleType: ImageView.ScaleType
) {
    /**
     * Anchor points used as the pivot of the base scale.
     */
    enum class TextureScaleType {
        LEFT_TOP, CENTER_TOP, CENTER, CENTER_BOTTOM, RIGHT_TOP, RIGHT_CENTER, RIGHT_BOTTOM
    }

    /**
     * Weak reference, so this object does not keep the view alive; getView returns null after
     * collection.
     */
    private val viewRef: WeakReference<View> = WeakReference(view)
    private val baseMatrix = Matrix()
    private val drawMatrix = Matrix()
    /**
     * Zoom and bounds translations, applied after baseMatrix; cleared by resetMatrix.
     */
    private val suppMatrix = Matrix()
    private val displayRect = RectF()
    /**
     * Scratch buffer reused by getMatrixValue so reads allocate nothing.
     */
    private val matrixValues = FloatArray(9)

    fun zoomTo(scale: Float, focalX: Float, focalY: Float) {
        val scaleX = getMatrixValue(suppMatrix, Matrix.MSCALE_X)
        val skewY = getMatrixValue(suppMatrix, Matrix.MSKEW_Y)
        // Current zoom is the length of the matrix's first column, scale X with skew Y; a request
        // applies while it is below minScale or whenever scale is below 1, e.g. minScale 3 and
        // zoom 3.5 ignore 1.2 but apply 0.8.
        if (sqrt(scaleX.pow(2) + skewY.pow(2)) < minScale || scale < 1.0f) {
            suppMatrix.apply {
                postScale(scale, scale, focalX, focalY)
            }
            checkAndApplyMatrix()
        }
    }

    fun applyScaleType(drawableWidth: Int, drawableHeight: Int, scale: Float) {
        // Returns without changes when the view is gone.
        val view = getView() ?: return
        val viewContentWidth = getContentWidth(view).toFloat()
        val viewContentHeight = getContentHeight(view).toFloat()
        when (scaleType) {
            // A TextureView already stretches its content to its bounds, so a scale of 1 from the
            // top-left corner gives FIT_XY.
            ImageView.ScaleType.FIT_XY -> alignScale(
                viewContentWidth,
                viewContentHeight,
                1.0f,
                1.0f,
                TextureScaleType.LEFT_TOP
            )
            ImageView.ScaleType.CENTER -> setCenterScale(
                scale,
                viewContentWidth,
                viewContentHeight,
                drawableWidth,
                drawableHeight
            )
            // Natural size when the content fits inside the padded area, otherwise fitted and
            // centred.
            ImageView.ScaleType.CENTER_INSIDE -> if (drawableWidth <= viewContentWidth && drawableHeight <= viewContentHeight) {
                setCenterScale(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight)
            } else {
                setScaleToFit(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight, TextureScaleType.CENTER)
            }
            ImageView.ScaleType.FIT_START -> setScaleToFit(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight, TextureScaleType.LEFT_TOP)
            ImageView.ScaleType.FIT_END -> setScaleToFit(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight, TextureScaleType.RIGHT_BOTTOM)
            ImageView.ScaleType.FIT_CENTER -> setScaleToFit(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight, TextureScaleType.CENTER)
            else -> setCenterScale(scale, viewContentWidth, viewContentHeight, drawableWidth, drawableHeight)
        }
        // Clears zoom so each scale-type pass starts from the new base matrix.
        resetMatrix()
    }

    private fun checkAndApplyMatrix() {
        if (checkMatrixBounds()) {
            applyTransform(getDrawMatrix())
        }
    }

    /**
     * Maps the view rectangle through the draw matrix and posts a correction: an axis no larger
     * than the padded content is aligned by scaleType, a larger one is pushed so no gap shows.
     * E.g. content height 1000 and rect 100 to 900 under FIT_CENTER give deltaY 0; rect 50 to 1550
     * gives -50.
     */
    private fun checkMatrixBounds(): Boolean {
        val view = getView() ?: return false
        val rect = getDisplayRect(getDrawMatrix()) ?: return false
        val height = rect.height()
        val width = rect.width()
        val viewContentHeight = getContentHeight(view)
        var deltaY = 0f
        if (height <= viewContentHeight) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> deltaY = -rect.top
                ImageView.ScaleType.FIT_END -> deltaY = viewContentHeight - height - rect.top
                ImageView.ScaleType.CENTER_INSIDE -> deltaY = (viewContentHeight - height) / 2 - rect.top
                else -> deltaY = (viewContentHeight - height) / 2 - rect.top
            }
        } else if (rect.top > 0) {
            deltaY = -rect.top
        } else if (rect.bottom < viewContentHeight) {
            deltaY = viewContentHeight - rect.bottom
        }
        val viewContentWidth = getContentWidth(view)
        var deltaX = 0f
        if (width <= viewContentWidth) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> deltaX = -rect.left
                ImageView.ScaleType.FIT_END -> deltaX = viewContentWidth - width - rect.left
                else -> deltaX = (viewContentWidth - width) / 2 - rect.left
            }
        } else if (rect.left > 0) {
            deltaX = -rect.left
        } else if (rect.right < viewContentWidth) {
            deltaX = viewContentWidth - rect.right
        }
        // Posted after any zoom, so the correction acts in view coordinates.
        suppMatrix.postTranslate(deltaX, deltaY)
        return true
    }

    /**
     * The source rectangle is the whole view, not the padded area, and the shared displayRect is
     * returned, so the next call overwrites it.
     */
    private fun getDisplayRect(matrix: Matrix): RectF? {
        val view = getView() ?: return null
        val w = view.width
        val h = view.height
        displayRect.set(0f, 0f, w.toFloat(), h.toFloat())
        matrix.mapRect(displayRect)
        return displayRect
    }

    /**
     * suppMatrix is applied after baseMatrix, and the same drawMatrix instance is returned each
     * time.
     */
    private fun getDrawMatrix(): Matrix {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        return drawMatrix
    }


    private fun getView(): View? {
        return viewRef.get()
    }

    /**
     * Height inside padding; 0 without a view.
     */
    private fun getContentHeight(view: View?): Int {
        if (view == null) {
            return 0
        }
        return view.height - view.paddingTop - view.paddingBottom
    }

    private fun getContentWidth(view: View?): Int {
        if (view == null) {
            return 0
        }
        return view.width - view.paddingLeft - view.paddingRight
    }

    private fun getMatrixValue(matrix: Matrix, whichValue: Int): Float {
        matrix.getValues(matrixValues)
        return matrixValues[whichValue]
    }

    private fun resetMatrix() {
        suppMatrix.reset()
        applyTransform(getDrawMatrix())
        checkMatrixBounds()
    }

    private fun setScaleToFit(
        scale: Float,
        viewWidth: Float,
        viewHeight: Float,
        imageWidth: Int,
        imageHeight: Int,
        type: TextureScaleType
    ) {
        // The smaller ratio fits the whole content; dividing by each axis ratio turns it into a
        // factor on the view-filling texture, e.g. view 1000x500, image 500x500, scale 1 give
        // scaleX 0.5 and scaleY 1, a 500x500 box.
        val widthScale = viewWidth / imageWidth
        val heightScale = viewHeight / imageHeight
        val targetScale = scale * min(widthScale, heightScale)
        alignScale(viewWidth, viewHeight, targetScale / widthScale, targetScale / heightScale, type)
    }

    private fun setBaseScale(scaleX: Float, scaleY: Float, pivotX: Float, pivotY: Float) {
        // setScale replaces the previous base scale instead of composing with it.
        baseMatrix.setScale(scaleX, scaleY, pivotX, pivotY)
    }

    private fun alignScale(
        viewWidth: Float,
        viewHeight: Float,
        scaleX: Float,
        scaleY: Float,
        type: TextureScaleType
    ) {
        // The pivot stays fixed while scaling, so it decides where shrunken content sits; e.g.
        // RIGHT_BOTTOM keeps it in the bottom-right corner.
        when (type) {
            TextureScaleType.LEFT_TOP -> setBaseScale(scaleX, scaleY, 0f, 0f)
            TextureScaleType.CENTER_TOP -> setBaseScale(scaleX, scaleY, viewWidth / 2, 0f)
            TextureScaleType.CENTER -> setBaseScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2)
            TextureScaleType.CENTER_BOTTOM -> setBaseScale(scaleX, scaleY, viewWidth / 2, viewHeight)
            TextureScaleType.RIGHT_TOP -> setBaseScale(scaleX, scaleY, viewWidth, 0f)
            TextureScaleType.RIGHT_CENTER -> setBaseScale(scaleX, scaleY, viewWidth, viewHeight / 2)
            TextureScaleType.RIGHT_BOTTOM -> setBaseScale(scaleX, scaleY, viewWidth, viewHeight)
        }
    }

    private fun setCenterScale(
        scale: Float,
        viewWidth: Float,
        viewHeight: Float,
        imageWidth: Int,
        imageHeight: Int
    ) {
        // Shrinks the view-filling texture to the image's own size times scale, centred; e.g.
        // image width 400 in a 1000-wide view at scale 1 gives scaleX 0.4.
        val targetScaleX = scale * imageWidth / viewWidth
        val targetScaleY = scale * imageHeight / viewHeight
        alignScale(viewWidth, viewHeight, targetScaleX, targetScaleY, TextureScaleType.CENTER)
    }

    private fun applyTransform(matrix: Matrix) {
       val view = getView()
        view?.let {
            // The cast throws when the attached view is not a TextureView.
            val textureView = view as TextureView
            textureView.setTransform(matrix)
            textureView.invalidate()
        }
    }

}
