/*
 * Exposes LivePhotoView to React Native as "PhotoView". Each view gets its own EventDispatcher,
 * and the dispatcher is pointed back at the view before the view is returned. Props pass straight
 * to the view. For scaleType, camel case gets underscores and upper case before ScaleType.valueOf,
 * so "centerCrop" becomes CENTER_CROP. Every event name the dispatcher can send is exported as a
 * direct event.
 */
package com.solreno.wdt.photoview

import android.widget.ImageView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The "PhotoView" view: a LivePhotoView built from its props. JavaScript starts it with the
 * command startLoading(assetId) and zooms it with zoomTo(scale, animated); its events are those
 * of EventDispatcher.
 */
class PhotoViewManager(private val context: ReactApplicationContext) : SimpleViewManager<LivePhotoView>() {
    override fun getName() = "PhotoView"

    // ReactPhotoView looks for the current activity through the application context.
    override fun createViewInstance(reactContext: ThemedReactContext): LivePhotoView {
        // emit reads view.id on the lateinit view, so the view is set right after construction. An
        // event sent before that would throw.
        val eventDispatcher = EventDispatcher(context)
        return LivePhotoView(context, eventDispatcher).also { eventDispatcher.view = it }
    }

    @ReactProp(name = "source")
    fun setSource(view: LivePhotoView, source: ReadableMap?) = view.setSource(source)

    @ReactProp(name = "active")
    fun setActive(view: LivePhotoView, active: Boolean) = view.setActive(active)

    /** An ImageView.ScaleType in camel case, such as "centerCrop". */
    @ReactProp(name = "scaleType")
    fun setScaleType(view: LivePhotoView, scaleType: String) =
        view.setActualImageScaleType(ImageView.ScaleType.valueOf(scaleType.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()))

    /**
     * The default is what the view gets when JavaScript leaves the prop out: 3 for the maximum
     * zoom, 1 for the minimum and 200 for the transition duration.
     */
    @ReactProp(name = "maximumZoomScale", defaultFloat = 3f)
    fun setMaximumZoomScale(view: LivePhotoView, value: Float) = view.setMaximumZoomScale(value)

    @ReactProp(name = "minimumZoomScale", defaultFloat = 1f)
    fun setMinimumZoomScale(view: LivePhotoView, value: Float) = view.setMinimumZoomScale(value)

    @ReactProp(name = "zoomTransitionDuration", defaultInt = 200)
    fun setZoomTransitionDuration(view: LivePhotoView, value: Int) = view.setZoomTransitionDuration(value)

    /**
     * args!! throws if a known command arrives without arguments. The scale is read as a double
     * and narrowed to float. Unknown command ids do nothing.
     */
    override fun receiveCommand(root: LivePhotoView, commandId: String, args: ReadableArray?) {
        when (commandId) {
            "startLoading" -> root.startLoading(args!!.getInt(0))
            "zoomTo" -> root.zoomTo(args!!.getDouble(0).toFloat(), args.getBoolean(1))
        }
    }

    /**
     * Example: "topLoadEnd" maps to {registrationName: "onLoadEnd"}, and START adds "topStart"
     * mapped to "onStart".
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        (EventDispatcher.EVENT_NAMES.values + EventDispatcher.START).associateWith {
            mapOf("registrationName" to "on" + it.removePrefix("top"))
        }
}
