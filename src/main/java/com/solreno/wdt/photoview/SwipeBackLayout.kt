/*
 * Hosts a single child that the user drags with ViewDragHelper, reports drag progress as a 0 to 1
 * fraction to a listener, and on release either slides the child fully out or springs it back to
 * its padded origin. A touch listener on the layout compares per-move finger deltas and sets
 * enablePullToBack, which tryCaptureView checks before any drag starts. Drag ranges and
 * swipeThreshold come from onSizeChanged, so they hold zero until the layout has a size. The
 * settle animations started on release are driven frame by frame through computeScroll.
 */
package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Click through the back slide
 */
class SwipeBackLayout : ViewGroup {
    /**
     * Raw screen coordinates from the touch listener; lastX and lastY keep the previous event so
     * each ACTION_MOVE yields an absolute per-event delta in deltaX and deltaY.
     */
    private var lastY = 0f
    private var currentY = 0f
    private var deltaY = 0f
    private var lastX = 0f
    private var prevX = 0f
    private var deltaX = 0f

    private val dragHelper: ViewDragHelper
    private var contentView: View? = null

    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Absolute pixel distance of the child from its origin along the active axis, written in
     * onViewPositionChanged and read on release.
     */
    private var swipeOffset = 0
    /**
     * Zero until onSizeChanged sets it to half the relevant dimension; once positive it is kept on
     * later size changes.
     */
    private var swipeThreshold = 0f
    private var swipeListener: SwipeBackListener? = null

    /**
     * Velocity in pixels per second a release must exceed along the drag axis to count as a fling,
     * whatever the offset.
     */
    private val minFlingVelocity = 2000.0
    private val thresholdFraction = 0.5f

    private enum class DragEdge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * Starts as TOP; clampViewPositionVertical switches it between TOP and BOTTOM from the sign of
     * the proposed top.
     */
    private var dragEdge = DragEdge.TOP
    /**
     * Recomputed on every ACTION_MOVE; while false the helper refuses to capture the child.
     */
    private var enablePullToBack = true

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // Sensitivity 1f keeps the helper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, DragCallback())
        setupTouchListener()
    }

    private inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, id: Int): Boolean {
            // Only the content child can be captured, and only while the latest move ran along the
            // axis of dragEdge.
            return child == contentView && enablePullToBack
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            return viewWidth
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return viewHeight
        }

        /**
         * Stays at 0 unless dragEdge is LEFT with a positive left, kept between paddingLeft and
         * viewWidth, or RIGHT with a negative left; e.g. LEFT with left -5 returns 0.
         */
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return if (dragEdge == DragEdge.LEFT && left > 0) min(
                max(
                    left,
                    paddingLeft
                ), viewWidth
            ) else if (dragEdge == DragEdge.RIGHT && left < 0) min(
                max(
                    left,
                    -viewWidth
                ), paddingLeft
            ) else 0
        }

        /**
         * The sign of top picks the edge before clamping: TOP keeps top between paddingTop and
         * viewHeight, BOTTOM keeps it between -viewHeight and paddingTop; top 0 returns 0 and
         * leaves dragEdge unchanged.
         */
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            if (top > 0) {
                dragEdge = DragEdge.TOP
            } else if (top < 0) {
                dragEdge = DragEdge.BOTTOM
            }
            return if (dragEdge == DragEdge.TOP && top > 0) min(
                max(
                    top,
                    paddingTop
                ), viewHeight
            ) else if (dragEdge == DragEdge.BOTTOM && top < 0) min(
                max(
                    top,
                    -viewHeight
                ), paddingTop
            ) else 0
        }

        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            // Progress is the offset over the active axis's range, capped at 1; e.g. top 300 in a
            // 1200-pixel-tall layout gives 0.25.
            swipeOffset =
                if (dragEdge == DragEdge.LEFT || dragEdge == DragEdge.RIGHT) abs(left) else abs(top)
            var right = swipeOffset.toFloat() / getDragRange()
            right = if (right >= 1.0f) 1.0f else right
            if (swipeListener != null) {
                swipeListener!!.onSwipeProgress(right)
            }
        }

        override fun onViewDragStateChanged(state: Int) {
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Nothing to settle when the child sits at its origin or is already fully out.
            if (swipeOffset == 0 || swipeOffset == getDragRange()) {
                return
            }
            // E.g. height 1200 gives threshold 600, so offset 700 finishes even at zero velocity,
            // while offset 200 finishes only on a fling.
            val finished =
                isSwipeGesture(xvel, yvel) || swipeOffset >= swipeThreshold
            val finalLeft: Int
            val finalTop: Int
            // Finishing slides the child a full width or height in the drag direction; otherwise
            // it returns to 0.
            when (dragEdge) {
                DragEdge.LEFT -> {
                    finalLeft = if (finished) viewWidth else 0
                    settleHorizontal(finalLeft)
                }
                DragEdge.RIGHT -> {
                    finalLeft = if (finished) -viewWidth else 0
                    settleHorizontal(finalLeft)
                }
                DragEdge.TOP -> {
                    finalTop = if (finished) viewHeight else 0
                    settleVertical(finalTop)
                }
                DragEdge.BOTTOM -> {
                    finalTop = if (finished) -viewHeight else 0
                    settleVertical(finalTop)
                }
            }
        }

    }

    private fun getDragRange(): Int {
        return when (dragEdge) {
            DragEdge.LEFT, DragEdge.RIGHT -> viewWidth
            DragEdge.TOP, DragEdge.BOTTOM -> viewHeight
        }
    }

    /**
     * A fling counts only when velocity along the edge's axis beats the other axis and exceeds
     * minFlingVelocity; e.g. TOP with yvel 2500 and xvel 800 is true, yvel 1500 is false.
     */
    private fun isSwipeGesture(xvel: Float, yvel: Float): Boolean {
        when (dragEdge) {
            DragEdge.TOP, DragEdge.BOTTOM -> if (abs(yvel) > abs(xvel) && abs(yvel) > minFlingVelocity) {
                return true
            }
            DragEdge.LEFT, DragEdge.RIGHT -> if (abs(xvel) > abs(yvel) && abs(xvel) > minFlingVelocity) {
                return true
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        // Returning false lets each event still reach onTouchEvent; the listener only records
        // which axis dominates.
        setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastY = event.rawY
                lastX = event.rawX
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                currentY = event.rawY
                prevX = event.rawX
                // Deltas are measured from the previous event, not the gesture start, so the flag
                // follows the most recent move direction.
                deltaY = abs(currentY - lastY)
                lastY = currentY
                deltaX = abs(prevX - lastX)
                lastX = prevX
                if (dragEdge == DragEdge.TOP || dragEdge == DragEdge.BOTTOM) {
                    enablePullToBack = deltaY > deltaX
                } else if (dragEdge == DragEdge.LEFT || dragEdge == DragEdge.RIGHT) {
                    enablePullToBack = deltaY < deltaX
                }
            }
            false
        }
    }

    /**
     * Caches the first child on first use and throws when more than one child exists; with no
     * children contentView stays null and is looked up again next time.
     */
    private fun findContentView() {
        if (contentView == null) {
            if (childCount > 1) {
                throw IllegalStateException("SwipeBackLayout must contains only one direct child")
            }
            contentView = getChildAt(0)
        }
    }

    private fun settleHorizontal(finalLeft: Int) {
        // settleCapturedViewAt returns true while motion remains; the invalidation leads to
        // computeScroll, which continues the animation.
        if (dragHelper.settleCapturedViewAt(finalLeft, 0)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private fun settleVertical(finalTop: Int) {
        if (dragHelper.settleCapturedViewAt(0, finalTop)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun computeScroll() {
        // Each frame advances the settle one step and schedules the next until the helper reports
        // it has stopped.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The content child must be known before the helper can capture it.
        findContentView()
        var action = false
        if (isEnabled) {
            action = dragHelper.shouldInterceptTouchEvent(ev)
        } else {
            // When disabled, a drag in progress is cancelled and only the superclass decides on
            // interception.
            dragHelper.cancel()
        }
        return if (!action) {
            super.onInterceptTouchEvent(ev)
        } else {
            action
        }
    }

    /**
     * Places the only child to fill the area inside padding; does nothing with no children.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val mTotalWidth = measuredWidth
        val mTotalHeight = measuredHeight
        if (childCount == 0) {
            return
        }
        val child = getChildAt(0)
        val childWidth = mTotalWidth - paddingLeft - paddingRight
        val childHeight = mTotalHeight - paddingTop - paddingBottom
        val left = paddingLeft
        val top = paddingTop
        child.layout(left, top, left + childWidth, top + childHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The SwipeBackLayout should contain only one child
        check(childCount <= 1) { "SwipeBackLayout must contains only one direct child." }
        // Calculate the content size
        if (childCount > 0) {
            // The child is measured exactly to the padded size, whatever its own layout params ask
            // for.
            val pWidth = MeasureSpec.makeMeasureSpec(
                measuredWidth - paddingLeft - paddingRight,
                MeasureSpec.EXACTLY
            )
            val pHeight = MeasureSpec.makeMeasureSpec(
                measuredHeight - paddingTop - paddingBottom,
                MeasureSpec.EXACTLY
            )
            val child = getChildAt(0)
            child.measure(pWidth, pHeight)
        }
    }

    /**
     * E.g. a 1200-pixel-tall layout with dragEdge TOP and no earlier threshold gets swipeThreshold
     * 600.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewHeight = h
        viewWidth = w
        swipeThreshold = when (dragEdge) {
            DragEdge.LEFT, DragEdge.RIGHT -> if (swipeThreshold > 0f) swipeThreshold else viewWidth * thresholdFraction
            DragEdge.TOP, DragEdge.BOTTOM -> if (swipeThreshold > 0f) swipeThreshold else viewHeight * thresholdFraction
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
       // Every event goes to the helper, and returning true keeps the rest of the gesture coming
       // here.
       dragHelper.processTouchEvent(event)
       return true
    }

    fun setOnSwipeBackListener(swipeListener: SwipeBackListener) {
        this.swipeListener = swipeListener
    }

    /**
     * Receives the drag progress, 0 to 1, on each change of the child's position.
     */
    interface SwipeBackListener {
        fun onSwipeProgress(swipeBackFraction: Float)
    }
}
