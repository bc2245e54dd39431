/*
 * Shows a remote image in a plain ImageView. setSource builds a FetchRequest and gets the access
 * token on an IO coroutine, then loads through Glide on the main thread. latestRequests remembers
 * the last request for each view, so a token or retry that finishes after a newer source is
 * dropped. One shared listener retries once on 304 after evicting the ETag and reports any other
 * failure to JavaScript.
 */
package com.solreno.wdt.webimage

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.auth0.TokenStore
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import request.FetchRequest
import java.net.HttpURLConnection
import java.util.WeakHashMap

/**
 * The "WebImageView" view: a cloud thumbnail for source {uri, fileId, size}, fetched through
 * WebImageGlideModule with the user's access token. A failed load sends onWebImageError with
 * {error: {statusCode, message}}.
 */
class WebImageViewManager : SimpleViewManager<ImageView>() {
    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext) = ImageView(reactContext)

    /**
     * The keys are weak, so a view that is no longer referenced drops out of the map. The ===
     * checks compare against this entry so that only a view's newest request loads.
     */
    private val latestRequests = WeakHashMap<ImageView, FetchRequest>()

    @ReactProp(name = "source")
    fun setSource(view: ImageView, source: ReadableMap) {
        val request = FetchRequest(view.context, source.getString("fileId"), source.getString("uri"),
            source.getString("size"), 0, 0)
        latestRequests[view] = request
        // The token may come from the network, so it is read off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            request.setAccessToken(TokenStore.getAccessToken(view.context))
            // Each call starts its own scope. If a newer source replaced this request meanwhile,
            // the identity check skips the load.
            withContext(Dispatchers.Main) { if (latestRequests[view] === request) load(view, request) }
        }
    }

    private fun load(view: ImageView, request: FetchRequest) {
        // Every load attaches the same listener, which learns the view from the target and the
        // request from the model.
        WebImages.withView(view).loadModel(request).listener(listener).into(view)
    }

    /**
     * The event's own name is its registrationName, so the JavaScript prop is onWebImageError
     * itself.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        mapOf(ERROR to mapOf("registrationName" to ERROR))

    private val listener = object : RequestListener<Drawable> {
        // Returning false lets Glide set the drawable on the target as usual.
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
            dataSource: DataSource?, isFirstResource: Boolean) = false

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
            isFirstResource: Boolean): Boolean {
            // These casts hold because load is the only path: it loads into an ImageView and
            // passes a FetchRequest as the model.
            val view = (target as ViewTarget<*, *>).view as ImageView
            val request = model as FetchRequest
            // Takes the first HttpException among the root causes. With none, or no exception at
            // all, the status is 0: a 404 gives 404, a socket timeout gives 0.
            val statusCode = (e?.rootCauses?.firstOrNull { it is HttpException } as HttpException?)?.statusCode ?: 0
            // A 304 means the image left Glide's caches while its ETag stayed: fetch it whole once.
            if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && !request.isRetried()) {
                // Marked before the repost, so a second 304 for the same request falls through to
                // the error event instead of looping.
                request.setRetried(true)
                ImageEtagCache.evictEtag(request.cacheKey)
                // Glide does not allow starting a load from inside a request callback, so the
                // retry is posted. The identity check drops it if the view has a newer source.
                Handler(Looper.getMainLooper()).post { if (latestRequests[view] === request) load(view, request) }
                return false
            }
            // message is null when Glide gave no exception.
            val error = Arguments.createMap()
            error.putInt("statusCode", statusCode)
            error.putString("message", e?.message)
            val event = Arguments.createMap()
            event.putMap("error", error)
            (view.context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, ERROR, event)
            return false
        }
    }

    companion object {
        const val REACT_CLASS = "WebImageView"
        private const val ERROR = "onWebImageError"
    }
}
