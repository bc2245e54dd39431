/*
 * Fetches an image URL for Glide through OkHttp without blocking. loadData builds a request
 * carrying the URL's headers, stores Glide's callback and enqueues the call with this object as
 * the OkHttp callback. onFailure or onResponse then report to that stored callback, and onResponse
 * records any etag under cacheKey in ImageEtagCache. The response body and its stream are kept in
 * fields so that cleanup can close them, and cancel aborts the enqueued call.
 */
package app.image

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.model.GlideUrl
import com.solreno.wdt.webimage.ImageEtagCache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream
import timber.log.Timber

/**
 * OkHttp 流数据获取器
 */
class OkHttpStreamFetcher  constructor(
    private val client: Call.Factory,
    private val url: GlideUrl,
    private val cacheKey: String  // 缓存键值
) : DataFetcher<InputStream>, Callback {
    private var stream: InputStream? = null
    private var responseBody: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null
    private var call: Call? = null

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun cleanup() {
        try {
			stream?.close()
        } catch (ignored: IOException) {
        }

		responseBody?.close()

        callback = null
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val stringUrl = url.toStringUrl()
        try {
            val requestBuilder = Request.Builder().url(stringUrl)
            for ((key, value) in url.headers) {
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()
            this.callback = callback

            call = client.newCall(request)
			call?.enqueue(this)
        } catch (e: IllegalArgumentException) {
            // An invalid URL makes the request builder throw IllegalArgumentException. That is
            // reported as a failed load with status 999 rather than thrown to the caller.
            callback.onLoadFailed(HttpException("loadData failed for URL: $stringUrl", 999, e))
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.d("%s: OkHttp failed to obtain result:%s", TAG, e.message)
        callback!!.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        responseBody = response.body
		// A 304 passes this check, so its etag is still stored. It then ends in the failure branch
		// below, because isSuccessful is false for it.
		if (!response.isSuccessful && response.code != 304) {
			callback!!.onLoadFailed(HttpException(response.message, response.code))
			return
		}

		val etagKey = response.header("etag")
		if (etagKey != null && etagKey.isNotEmpty()) {
			ImageEtagCache.putEtag(cacheKey, etagKey)
		}

		if (response.isSuccessful) {
			stream = responseBody?.byteStream()
			callback!!.onDataReady(stream)
		} else {
			callback!!.onLoadFailed(HttpException(response.message, response.code))
		}
    }

    companion object {
        private const val TAG = "CustomOkHttpStreamFetcher"
    }

}
