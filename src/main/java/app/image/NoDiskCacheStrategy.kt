/*
 * Makes Glide write fetched source data to disk from any data source but never write transformed
 * resources. It also never lets Glide decode from either disk cache when loading.
 */
package app.image

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.engine.DiskCacheStrategy

class NoDiskCacheStrategy : DiskCacheStrategy() {
    override fun decodeCachedResource(): Boolean {
        return false
    }

    override fun decodeCachedData(): Boolean {
        return false
    }

    override fun isDataCacheable(dataSource: DataSource): Boolean {
        return true
    }

    override fun isResourceCacheable(isFromAlternateCacheKey: Boolean, dataSource: DataSource, encodeStrategy: EncodeStrategy): Boolean {
        return false
    }
}
