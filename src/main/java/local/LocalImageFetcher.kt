/*
 * Hands Glide a LocalImage's thumbnail as an InputStream and reports it as a local source.
 */
package local

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.solreno.wdt.webimage.model.LocalImage
import java.io.InputStream

/**
 * Serves a LocalImage's thumbnail bytes, already in memory, to Glide.
 */
class LocalImageFetcher(private val image: LocalImage) : DataFetcher<InputStream> {
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        // The data is ready at once, so onDataReady is called on the calling thread. cleanup and
        // cancel have nothing to stop or release.
        callback.onDataReady(image.thumbnail.inputStream())
    }

    override fun cleanup() = Unit

    override fun cancel() = Unit

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.LOCAL
}
