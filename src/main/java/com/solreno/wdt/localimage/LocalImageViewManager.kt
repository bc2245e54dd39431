/*
 * Provides the React Native LocalImageView, an ImageView filled by Glide. setSource only stores
 * each view's source map in a weak map. onAfterUpdateTransaction later reads that map, builds
 * center-cropped, non-animated request options, and loads the uri through WebImages. When both
 * width and height are given, the load is downsized to them. Failed loads go to one shared
 * listener that sends onLocalImageError to JavaScript. Dropping a view clears its Glide request.
 * Both loading and clearing are skipped once the hosting activity is gone.
 */
package com.solreno.wdt.localimage

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.solreno.wdt.webimage.WebImages
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.WeakHashMap

class LocalImageViewManager : SimpleViewManager<ImageView>() {

    /**
     * Weak keys let a dropped ImageView be collected without an explicit remove. An entry lives as
     * long as its view.
     */
    private val sources = WeakHashMap<ImageView, ReadableMap>()

    override fun getName(): String {
        return REACT_CLASS
    }

    companion object {
        /**
         * Divisor applied after the dp-to-px step. For example, 100 dp at density 3 gives 300 px,
         * and 300 / 2 gives a 150 px request.
         */
        private const val IMAGE_QUALITY = 2f
        /**
         * One stateless listener serves every view; it recovers the view from the Glide target.
         */
        private val listener: ImageRequestListener = ImageRequestListener()
        const val REACT_CLASS = "LocalImageView"
    }

    private class ImageRequestListener : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide go on to put the drawable into the target.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Only failures on view targets that carry an exception are reported; any other
            // failure is silent.
            if (target is ViewTarget<*, *> && e != null) {
                val view = target.view as ImageView
                val error = Arguments.createMap()
                // statusCode is always 0; only the exception message varies.
                error.putInt("statusCode", 0)
                error.putString("message", e.message)
                val event = Arguments.createMap()
                event.putMap("error", error)
                (view.context as ThemedReactContext).getJSModule<RCTEventEmitter>(
                    RCTEventEmitter::class.java
                )
                    .receiveEvent(view.id, "onLocalImageError", event)
            }
            // False leaves Glide's own failure handling on the target in place.
            return false
        }
    }

    /**
     * Maps the direct event name to its JS prop, so receiveEvent reaches the onLocalImageError
     * handler.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return HashMap<String, Any>().apply {
            put(
                "onLocalImageError", hashMapOf("registrationName" to "onLocalImageError")
            )
        }
    }

    @ReactProp(name = "source")
    fun setSource(view: ImageView, source: ReadableMap?) {
        // A null source keeps whatever map was stored before, so the next transaction reloads the
        // old uri.
        if (source == null) {
            return
        }
        sources[view] = source
    }

    override fun createViewInstance(reactContext: ThemedReactContext): ImageView {
        // The memory category is global to Glide, and it is set again each time a view is created.
        Glide.get(reactContext).setMemoryCategory(MemoryCategory.LOW)
        return ImageView(reactContext)
    }

    override fun onAfterUpdateTransaction(imageView: ImageView) {
        super.onAfterUpdateTransaction(imageView)

        // Avoids starting a request when there is no current activity or it is finishing or
        // destroyed.
        if (isActivityDestroyed(imageView)) {
            return
        }

        // Requires setSource to have stored a map for this view first; otherwise this throws.
        val source = sources[imageView]
        val uri: String? = source!!.getString("uri")

        var options = RequestOptions().dontAnimate()
        options = options.centerCrop()

        // Both dimensions must be present and positive; otherwise no size override is applied.
        if (source.hasKey("width") && source.getInt("width") > 0 &&
            source.hasKey("height") && source.getInt("height") > 0
        ) {
            val width = (dpToPx(source.getInt("width")) / IMAGE_QUALITY).toInt()
            val height = (dpToPx(source.getInt("height")) / IMAGE_QUALITY).toInt()
            imageView.maxWidth = width
            imageView.maxHeight = height
            // The override makes Glide decode at this reduced size rather than the view's laid-out
            // size.
            options = options.override(width, height)
        }

        WebImages.withView(imageView)
            .load(uri)
            .apply(options)
            .listener(listener)
            .into(imageView)
    }

    override fun onDropViewInstance(view: ImageView) {
        super.onDropViewInstance(view)
        if (isActivityDestroyed(view)) {
            return
        }
        // Glide.with on a view whose activity is torn down can throw; any exception here is
        // swallowed.
        try {
            Glide.with(view).clear(view)
        } catch (e: Exception) {
            // clearing a pending load may fail once the view is gone; ignore
        }
    }

    /**
     * currentActivity may be null once the React context has no foreground activity.
     */
    private fun isActivityDestroyed(view: ImageView): Boolean {
        val activity = (view.context as ThemedReactContext).currentActivity
        return activity == null || activity.isDestroyed || activity.isFinishing
    }

    /**
     * Uses system display density and truncates. For example, 15 dp at density 2.75 gives 41.25,
     * which becomes 41 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }
}
