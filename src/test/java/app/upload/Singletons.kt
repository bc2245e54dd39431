/*
 * Resets the four manager holders by reflection. Each holder is treated as a LazyValue: its cached
 * value is cleared and its creator is replaced with one that calls the type's private Context
 * constructor. The next getInstance therefore builds a new instance on whatever context it
 * receives.
 */
package app.upload

import android.content.Context
import app.route.UploadRouteManager
import app.upload.cache.UploadCache

/**
 * Each test has its own application: the process-wide instances are built again on it.
 */
fun resetSingletons() {
    for ((holder, type) in listOf(
        UploadRouteManager to UploadRouteManager::class.java, UploadCache to UploadCache::class.java,
        AutoBackupUploadManager to AutoBackupUploadManager::class.java, ManualUploadManager to ManualUploadManager::class.java
    )) {
        val value = LazyValue::class.java.getDeclaredField("value").apply { isAccessible = true }
        val creator = LazyValue::class.java.getDeclaredField("creator").apply { isAccessible = true }
        val constructor = type.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        value.set(holder, null)
        creator.set(holder, { context: Context -> constructor.newInstance(context) })
    }
}
