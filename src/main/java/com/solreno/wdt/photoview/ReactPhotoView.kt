/*
 * Shows a zoomable photo for React Native, first as a thumbnail and then as a larger image once
 * the user zooms in. setSource stores the source map, builds the thumbnail FetchRequest and starts
 * a load that reads only from the cache. When a load fails, the error handlers move on to network
 * loads, token refreshes and single retries. The first zoom-in calls loadSource. On phones it may
 * first look up a local file by hash, otherwise loading the SIZE_1080_H rendition, and on tablets
 * it loads the base image through loadBigImage. Both chains share the source map, the request
 * objects and the targets that onDetachedFromWindow clears, and they report results as numbered
 * events on eventDispatcher.
 */
package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.WindowManager
import com.github.chrisbanes.photoview.PhotoView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.solreno.wdt.webimage.ImageEtagCache
import com.solreno.wdt.webimage.WebImages
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import app.auth0.TokenStore
import app.thumbnail.FileHashHelper
import request.FetchRequest
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The only constructor also needs an EventDispatcher, so the view cannot be inflated from XML;
 * this lint annotation silences the warning about that.
 */
@SuppressLint("ViewConstructor")
class ReactPhotoView(context: Context, private var eventDispatcher: EventDispatcher) : PhotoView(context) {
    /**
     * The props map passed to setSource, read again on every big image load; it must be set before
     * loadSource or loadBigImage runs.
     */
    private lateinit var source: ReadableMap
    /**
     * The thumbnail request. It keeps the access token and the retried flag across the retries in
     * handleImageError.
     */
    private lateinit var image: FetchRequest
    /**
     * Assigned on the first loadImage call and cleared in onDetachedFromWindow.
     */
    private lateinit var imageTarget: CustomTarget<Drawable>
    /**
     * Null until a big image or hash-located file starts loading; setSource clears it and sets it
     * back to null when the source changes.
     */
    private var bigImageTarget: CustomTarget<Drawable>? = null
    /**
     * Rebuilt on each loadBigImage call, so a refreshed token is set on the newest request.
     */
    private lateinit var bigImage: FetchRequest

    /**
     * Set before the first big image load so that later scale events do not start it again;
     * setSource resets it for each new source.
     */
    private var bigImageRequested = false

    /**
     * Worked out once when the view is built, from the configuration or the display metrics.
     */
    private val tablet: Boolean = isTablet()

    /**
     * setSource calls this on every source change, so the listeners are set again each time rather
     * than piling up in separate fields.
     */
    private fun setupListeners() {
        // Photo taps report coordinates as fractions of the drawable (event 5). View taps below
        // report view coordinates (event 6).
        setOnPhotoTapListener { _, x, y ->
            val event = Arguments.createMap()
            // These are the photo-relative values PhotoView passes to the photo tap listener.
            event.putDouble("x", x.toDouble())
            event.putDouble("y", y.toDouble())
            // Tap event
            eventDispatcher.sendEvent(5, event)
        }
        // scaleFactor is the change from this gesture step, while scale is the view's current
        // total scale, so both are sent.
        setOnScaleChangeListener { scaleFactor, focusX, focusY ->
            val event = Arguments.createMap()
            event.putDouble("scaleFactor", scaleFactor.toDouble())
            event.putDouble("focusX", focusX.toDouble())
            event.putDouble("focusY", focusY.toDouble())
            event.putDouble("scale", scale.toDouble())
            // Scale change event
            eventDispatcher.sendEvent(7, event)
            // Only request big image if it is enabled and hasn't been requested yet
            if (bigImageLoad && !bigImageRequested && scaleFactor > 1f) {
                bigImageRequested = true
                loadSource(true)
            }
        }
        setOnViewTapListener { _, x, y ->
            val event = Arguments.createMap()
            event.putDouble("x", x.toDouble())
            event.putDouble("y", y.toDouble())
            // View tap event
            eventDispatcher.sendEvent(6, event)
        }
        // Returning true consumes the long press so that no other click handling follows it.
        attacher.setOnLongClickListener { _ ->
            // Press event
            eventDispatcher.dispatchEvent(9)
            return@setOnLongClickListener true
        }
    }

    @SuppressLint("CheckResult")
    private fun loadSource(onlyCache: Boolean, loadOriginal: Boolean = false) {
        val baseUri = source.getString(Params.BASE_IMAGE_URI.title)!!
        if(!tablet && !loadOriginal) {
            val thumbnailSize = ImageThumbnail.SIZE_1080_H
            // Phones ask the server for the SIZE_1080_H rendition, with its size string and
            // tempSizeMax, as query parameters on the base URI.
            val bigImageUrl = "${baseUri}?size=${thumbnailSize.string()}&tempSizeMax=${thumbnailSize.tempSizeMax}"
            val hash = source.getString(Params.HASH.title)
            if(hash != null && hash.isNotEmpty()) {
                // A local Promise receives the result of the hash lookup. Only resolve and the
                // two-argument reject(code, message) continue loading; the other reject overloads
                // do nothing.
                val promise = object: Promise {
                    override fun resolve(value: Any?) {
                        // Use the file found by its hash if there is one
                        val uri = value?.toString() ?: ""
                        // The local file is used only if the lookup returned a non-empty URI and a
                        // zoom has already asked for the big image. An empty or null result falls
                        // back to the sized network URL.
                        if(uri.isNotEmpty() && bigImageRequested) {
                            loadUrl(uri)
                        } else {
                            loadBigImage(bigImageUrl, onlyCache)
                        }
                    }
                    override fun reject(code: String, message: String?, reason: Throwable?) {}
                    override fun reject(code: String, message: String?) {
                        // Try again with normal URL
                        loadBigImage(bigImageUrl, onlyCache)
                    }
                    override fun reject(code: String, reason: Throwable?) {}
                    override fun reject(code: String, userInfo: WritableMap) {}
                    override fun reject(code: String, reason: Throwable?, userInfo: WritableMap) {}
                    override fun reject(reason: Throwable) {}
                    override fun reject(reason: Throwable, userInfo: WritableMap) {}
                    override fun reject(code: String, message: String?, userInfo: WritableMap) {}
                    override fun reject(code: String?, message: String?, reason: Throwable?, userInfo: WritableMap?) {}
                    override fun reject(message: String) {}
                }
                // The lookup is asynchronous, so the big image load starts from the promise
                // callbacks rather than here.
                FileHashHelper.getFileByHash(context, hash, false, promise)
            } else {
                loadBigImage(bigImageUrl, onlyCache)
            }
        } else {
            // Tablets and retries for the original image pass the base URI without size parameters
            // and always allow the network.
            loadBigImage(baseUri, false)
        }
    }

    @SuppressLint("CheckResult")
    private fun loadImage(onlyCache: Boolean) {
        // Load first image
        // Token is missing, refresh first
        if(!onlyCache && (image.getAccessToken() == null || image.getAccessToken()?.length == 0)) {
            LivePhotoView.refreshAccessToken(context, false, eventDispatcher) { accessToken: String ->
                // Set the token and try loading the image again
                image.setAccessToken(accessToken)
                loadImage(false)
            }
            return
        }
        // The memory cache is skipped on every load, so each retry goes to disk or the network
        // again.
        val options = RequestOptions().skipMemoryCache(true)
        if (onlyCache) {
            options.onlyRetrieveFromCache(true)
        }
        // The returned target is stored so that onDetachedFromWindow can clear this request.
        imageTarget = WebImages.withView(this)
            .loadModel(image)
            .apply(options)
            .downsample(DownsampleStrategy.NONE)
            .listener(object: RequestListener<Drawable> {
                // Returning false in both callbacks lets the load go on to the CustomTarget below.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }

                // Failures with no exception attached are only passed on; they fire no error event
                // and start no retry.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    if (e != null) {
                        val causes: List<Throwable> = e.causes
                        handleImageError(causes, model)
                    }
                    return false
                }
            })
            .into(object: CustomTarget<Drawable>() {
                // Both the load start and load end events are sent once the drawable is set, since
                // none are sent when the request starts.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    setImageDrawable(resource)
                    // Load start and load end events
                    eventDispatcher.dispatchEvent(2)
                    eventDispatcher.dispatchEvent(3)
                }

                // Clearing the target also removes the drawable from the view, so no recycled
                // resource stays displayed.
                override fun onLoadCleared(placeholder: Drawable?) {
                    setImageDrawable(null)
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun loadUrl(url: String) {
        bigImageTarget = WebImages.withView(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .apply(RequestOptions().skipMemoryCache(true))
            .dontTransform()
            .listener(object: RequestListener<Drawable> {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    if (e != null) {
                        val causes: List<Throwable> = e.causes
                        handleBigImageError(causes, model)
                    }
                    return false
                }
            })
            .into(object : CustomTarget<Drawable>() {
                // Unlike loadImage, the big image targets send no load events; they only replace
                // the shown drawable.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    setImageDrawable(resource)
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                    setImageDrawable(null)
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun loadBigImage(url: String, onlyCache: Boolean) {
        val options = RequestOptions().skipMemoryCache(true)
        bigImage = FetchRequest(context,
            source.getString(Params.FILE_ID.title)!!,
            url, ImageThumbnail.SIZE_1080_H.string(),
            source.getInt(Params.WIDTH.title), source.getInt(Params.HEIGHT.title))
        // A cache-only request is built without setting the URL or a token on it.
        if(onlyCache) {
            options.onlyRetrieveFromCache(true)
        } else {
            bigImage.setUrl(url)
            bigImage.setAccessToken(TokenStore.getAccessToken(context))
            // With no stored token, a refresh runs first and loading starts again through
            // loadSource(false), which rebuilds the request on the phone or tablet path.
            if(bigImage.getAccessToken().isNullOrEmpty()) {
                // Refresh token first
                LivePhotoView.refreshAccessToken(context, false, eventDispatcher) { accessToken: String ->
                    bigImage.setAccessToken(accessToken)
                    loadSource(false)
                }
                return
            }
        }
        // Replaces any earlier big image target, so only the latest request can be cleared on
        // detach.
        bigImageTarget = WebImages.withView(this).loadModel(bigImage)
                .apply(options)
                .downsample(DownsampleStrategy.NONE)
                .listener(object: RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    // Failures with no exception attached are dropped, and the thumbnail stays on
                    // screen.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        if (e != null) {
                            val causes: List<Throwable> = e.causes

                            // Handle 304, 401 and missing cached files
                            handleBigImageError(causes, model)
                        }
                        return false
                    }
                })
                .into(object: CustomTarget<Drawable>() {
                    override fun onLoadCleared(drawable: Drawable?) {
                        setImageDrawable(null)
                    }

                    override fun onResourceReady(resource: Drawable, ignored: Transition<in Drawable>?) {
                        setImageDrawable(resource)
                    }
                })
    }

    /**
     * Detach the view and remove the target to avoid memory leaks
     */
    override fun onDetachedFromWindow() {
        // The targets are cleared through the current activity only while it is still alive; if it
        // is gone, the requests are left as they are.
        super.onDetachedFromWindow()
        var activity: Activity? = null
        // This cast needs the view to be created with a ReactApplicationContext.
        val currContext = context as ReactApplicationContext
        if(currContext.currentActivity != null) {
            activity = currContext.currentActivity
        }
        if(activity != null && !activity.isDestroyed && !activity.isFinishing) {
            WebImages.withActivity(activity).clear(imageTarget)
            if(bigImageTarget != null) {
                WebImages.withActivity(activity).clear(bigImageTarget)
            }
        }
    }

    /**
     * Returns true for a smallest width of 600dp or more. If the configuration gives 0, it uses
     * the screen diagonal instead.
     */
    private fun isTablet() : Boolean {
        val smallestWidth = context.resources.configuration.smallestScreenWidthDp
        if(smallestWidth != 0) {
            // For example, smallestScreenWidthDp 411 gives false and 800 gives true.
            return smallestWidth >= 600
        } else {
            // Estimate the screen diagonal in inches
            val wm: WindowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            // Pixels divided by the physical dpi give inches per axis. For example, 1080x2340 at
            // 440 dpi gives 2.45 and 5.32 inches, a diagonal of about 5.86, so the device is not a
            // tablet.
            val horizontal = dm.widthPixels.toDouble() / dm.xdpi
            val vertical = dm.heightPixels.toDouble() / dm.ydpi
            val diagonal = sqrt(horizontal.pow(2.0) + vertical.pow(2.0))
            return when {
                // From 3.0 to 6.9 inches is a phone, above 6.9 up to 18 is a tablet, and anything
                // under 3 or over 18 counts as not a tablet.
                diagonal in 3.0..6.9 -> {
                    false
                }
                diagonal > 6.9 && diagonal <= 18 -> {
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * Reads the HTTP status from the first cause's first root cause. 304 and 503 retry once after
     * evicting the etag, 401 refreshes the token, and 400, 404 and 500 report the status.
     * Everything else ends in a plain error event.
     */
    private fun handleImageError(causes: List<Throwable>, model: Any?) {
            val event = Arguments.createMap()
            val error = Arguments.createMap()
            // Glide wraps the real failure, so the status code sits one level down, in
            // causes[0].causes[0].
            if (causes.isNotEmpty() && causes[0] is GlideException) {
                val exception: GlideException = causes[0] as GlideException
                val rootCauses = exception.causes
                if(rootCauses != null && rootCauses.isNotEmpty()) {
                    if(rootCauses[0] is HttpException) {
                        val httpException = rootCauses[0] as HttpException
                        // Get the HTTP status code
                        val statusCode = httpException.statusCode
                        when(statusCode) {
                            HttpURLConnection.HTTP_NOT_MODIFIED -> {
                                // model is the FetchRequest that loadImage passed to Glide, so the
                                // retried flag stays with the same image request.
                                @Suppress("NAME_SHADOWING") val model = model as FetchRequest
                                // Retry only once
                                if(!model.isRetried()) {
                                    model.setRetried(true)
                                    // Evict etag and fetch from server
                                    ImageEtagCache.evictEtag(model.cacheKey)
                                    // This retry passes onlyCache false, so it goes to the network
                                    // and may refresh the token first.
                                    loadImage(false)
                                    return
                                }
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                // Each reported status sends event 1 with error.statusCode and
                                // then the load end event, so the JS side always sees loading
                                // stop.
                                error.putInt("statusCode", 404)
                                event.putMap("error", error)
                                eventDispatcher.sendEvent(1, event)
                                eventDispatcher.dispatchEvent(3)
                                return
                            }
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                error.putInt("statusCode", 500)
                                event.putMap("error", error)
                                eventDispatcher.sendEvent(1, event)
                                eventDispatcher.dispatchEvent(3)
                                return
                            }
                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                @Suppress("NAME_SHADOWING") val model = model as FetchRequest
                                // Retry only once
                                if(!model.isRetried()) {
                                    model.setRetried(true)
                                    // Evict etag and fetch from server
                                    ImageEtagCache.evictEtag(model.cacheKey)
                                    loadImage(false)
                                    return
                                }
                            }
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                error.putInt("statusCode", 400)
                                event.putMap("error", error)
                                eventDispatcher.sendEvent(1, event)
                                eventDispatcher.dispatchEvent(3)
                                return
                            }
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                // true is passed here, unlike the initial missing-token refresh.
                                // The new token is set on image and the thumbnail load starts
                                // again from the network.
                                LivePhotoView.refreshAccessToken(context, true, eventDispatcher) { accessToken: String ->
                                    // Set the token and try loading the thumbnail again
                                    image.setAccessToken(accessToken)
                                    loadImage(false)
                                }
                                return
                            }
                            else -> {
                            }
                        }
                    }
                }
            } else {
                // A first cause that is not a GlideException, or an empty cause list, also gets
                // one retry with the etag evicted. This is the path the first cache-only miss can
                // take to reach the network.
                @Suppress("NAME_SHADOWING") val model = model as FetchRequest
                if(!model.isRetried()) {
                    model.setRetried(true)
                    // Evict etag and fetch from server
                    ImageEtagCache.evictEtag(model.cacheKey)
                    loadImage(false)
                    return
                }
            }
            // Fire image error event by default if no retries are attempted
            eventDispatcher.sendEvent(1, event)
            eventDispatcher.dispatchEvent(3)
    }

    /**
     * Big image failures send no events, so the thumbnail stays on screen. 304 and 401 reload
     * through loadSource, and a FileNotFoundException two levels down reloads the original image.
     */
    private fun handleBigImageError(causes: List<Throwable>, model: Any?) {
        if (causes.isNotEmpty() && causes[0] is GlideException) {
            val exception: GlideException = causes[0] as GlideException
            val rootCauses: List<Throwable>? = exception.causes
            if(rootCauses != null && rootCauses.isNotEmpty()) {
                if(rootCauses[0] is HttpException) {
                    val httpException = rootCauses[0] as HttpException
                    // Get the HTTP status code
                    val statusCode = httpException.statusCode
                    when(statusCode) {
                        // After eviction the big image is fetched again through loadSource(false),
                        // so this path allows the network and may run a new hash lookup on phones.
                        HttpURLConnection.HTTP_NOT_MODIFIED -> {
                            // Evict etag
                            @Suppress("NAME_SHADOWING") val model = model as FetchRequest
                            ImageEtagCache.evictEtag(model.cacheKey)
                            loadSource(false)
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            // The new token is set on the current bigImage, but loadSource builds
                            // a new request, which takes its token from TokenStore.
                            LivePhotoView.refreshAccessToken(context, true, eventDispatcher) { accessToken: String ->
                                // Set the token and try loading the big image again
                                bigImage.setAccessToken(accessToken)
                                loadSource(false)
                            }
                        }
                    }
                } else if(rootCauses[0] is GlideException) {
                    // Retry due to FileNotFound Exception
                    val firstRootCause = rootCauses[0] as GlideException
                    // The FileNotFoundException sits one level deeper here than the HTTP status
                    // does, in causes[0].causes[0].causes[0].
                    val secondRootCauses: List<Throwable>? = firstRootCause.causes
                    if(secondRootCauses != null && secondRootCauses.isNotEmpty()) {
                        if(secondRootCauses[0] is FileNotFoundException) {
                            // Try with the original image instead of the cached one
                            loadSource(false, true)
                        }
                    }
                }
            }
        } else {
            // Other failures evict the etag and reload from the network. No retried flag is
            // checked on this path.
            @Suppress("NAME_SHADOWING") val model = model as FetchRequest
            ImageEtagCache.evictEtag(model.cacheKey)
            loadSource(false)
        }
    }
    
    /**
     * Gates the zoom-triggered big image load in the scale listener; it is true unless set from
     * elsewhere in the module.
     */
    internal var bigImageLoad = true

    /**
     * Must be called before any load, because source and image are lateinit and every load path
     * reads them.
     */
    fun setSource(source: ReadableMap) {
        // The software layer applies to every image this view shows afterwards.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        this.source = source
        // Resetting the flag and dropping the old big image target keep a big image from the
        // previous source from loading or staying on screen.
        bigImageRequested = false
        if (bigImageTarget != null) {
            WebImages.withView(this).clear(bigImageTarget)
            bigImageTarget = null
        }
        // Tablets get the larger SIZE_1080_H thumbnail at once, and phones start with SIZE_720_H
        // and load SIZE_1080_H on zoom.
        val thumbnailSize = if (tablet) ImageThumbnail.SIZE_1080_H else ImageThumbnail.SIZE_720_H

        val normalImageUrl = "${source.getString(Params.BASE_IMAGE_URI.title)!!}?size=${thumbnailSize.string()}&tempSizeMax=${thumbnailSize.tempSizeMax}"
        image = FetchRequest(context,
                source.getString(Params.FILE_ID.title)!!, normalImageUrl, thumbnailSize.string(),
                source.getInt(Params.WIDTH.title), source.getInt(Params.HEIGHT.title))
        // Load first image
        loadImage(true)
        // The listeners are set after the load starts. The scale listener can call loadSource,
        // which reads the source stored above.
        setupListeners()
    }
}
