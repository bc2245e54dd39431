package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.auth0.TokenStore
import app.errors.CodedException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

@SuppressLint("ViewConstructor")
class LivePhotoView(
  context: Context, private val eventDispatcher: EventDispatcher
) : FrameLayout(context) {
  companion object {
    /**
     * Starts its own IO coroutine, so the caller does not wait for the token.
     */
    fun refreshAccessToken(
      context: Context, refresh: Boolean, eventDispatcher: EventDispatcher, callback: (String) -> Unit
    ) {
      CoroutineScope(Dispatchers.IO).launch {
        try {
          val token = withContext(Dispatchers.IO) {
            TokenStore.getAccessToken(context, refresh)
          }

          // The callback runs on the main thread, where the views and the player are used.
          withContext(Dispatchers.Main) { callback(token) }
        } catch (err: CodedException) {
          // Only a CodedException is handled: error 1 carries its statusCode, then event 3
          // follows.
          Logger.log("updateToken failed:%s", err.message)

          val data = Arguments.createMap().apply {
            val error = Arguments.createMap()
            error.putInt("statusCode", err.code)
            putMap("error", error)
          }

          eventDispatcher.sendEvent(1, data)
          eventDispatcher.dispatchEvent(3)
        }
      }
    }
  }

  private var source: ReadableMap? = null
  private var active = false
  private val photoView = ReactPhotoView(context, eventDispatcher)
  private var videoView: ZoomableVideoView? = null
  private var zoomTransitionDuration = 0
  private var layoutEachFramePosted = false

  init {
    addView(photoView)
  }

  fun startLoading(assetId: Int) {
    // Does nothing until setSource has supplied a source.
    source ?: return

    eventDispatcher.dispatchStart(assetId = assetId)
    photoView.setSource(source!!)
    applySource(source!!)
    forceLayoutEachFrame()
    eventDispatcher.dispatchEvent(4)
  }

  fun zoomTo(scale: Float, animated: Boolean) {
    photoView.setScale(scale, animated)
  }

  fun setActive(active: Boolean) {
    this.active = active
  }

  fun setActualImageScaleType(value: ImageView.ScaleType) {
    photoView.scaleType = value
  }

  fun setMaximumZoomScale(value: Float) {
    photoView.maximumScale = value
  }

  fun setMinimumZoomScale(value: Float) {
    photoView.minimumScale = value
  }

  fun setSource(value: ReadableMap?) {
    source = value
  }

  fun setZoomTransitionDuration(value: Int) {
    zoomTransitionDuration = value
    photoView.setZoomTransitionDuration(value)
  }

  private fun applySource(source: ReadableMap) {
    val mimeTypes = source.getArray(Params.MIME_TYPES.title)

    mimeTypes ?: return dropVideoView()

    // Only the second MIME type decides whether this is video.
    if (mimeTypes.size() < 2) return dropVideoView()

    val mimeType = mimeTypes.getString(1) ?: return dropVideoView()

    if (!mimeType.startsWith("video/")) return dropVideoView()

    // Turned off for any video source, even while the view is inactive.
    photoView.bigImageLoad = false

    // Created once and reused while the sources are videos. Scales and scale type are copied only
    // here, so later setters change just photoView.
    if (videoView == null) {

      videoView = ZoomableVideoView(
        context = context,
        minScale = photoView.minimumScale,
        maxScale = photoView.maximumScale,
        scaleType = photoView.scaleType,
        eventDispatcher = eventDispatcher
      )

      addView(videoView)
    }

    // An inactive view keeps its video view but gets no source. setActive alone does not load it;
    // the next startLoading does.
    if (!active) return

    videoView!!.setSrc(source)
  }

  // A source that is not a video shows the photo alone: a video view left from an earlier video
  // source goes, which releases its player, and larger images load again.
  private fun dropVideoView() {
    videoView?.let { removeView(it) }
    videoView = null
    photoView.bigImageLoad = true
  }

  // Re-measures and lays out every child on each frame; one callback runs, however often loading
  // starts.
  private fun forceLayoutEachFrame() {
    requestLayout()
    if (layoutEachFramePosted) return
    layoutEachFramePosted = true

    Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        for (i in 0 until childCount) {
          val view = getChildAt(i)
          // Each child is forced to exactly this view's measured size.
          view.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
          )

          view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        }

        // Notifies global-layout listeners after each manual pass.
        viewTreeObserver.dispatchOnGlobalLayout()
        // Re-posting runs this every frame while the view is in a window; a detached view ends it,
        // and the next startLoading posts it again.
        if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this) else layoutEachFramePosted = false
      }
    })
  }
}
