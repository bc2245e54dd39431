/*
 * Reads the PROJECT_TYPE string from the app's manifest metadata and caches it in one shared
 * field. isGza compares that cached value with "gza", ignoring case.
 */
package app.thumbnail

import android.content.Context
import android.content.pm.PackageManager
import logging.Logger

object ProjectType {

    private var projectType: String? = null

    fun getProjectType(context: Context?): String? {
        // A null context, a missing key or a failed read leaves the cache null, so the next call
        // with a context tries again.
        if (projectType == null && context != null) {
            try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                projectType = applicationInfo.metaData.getString("PROJECT_TYPE")
            } catch (e: Exception) {
                Logger.e("getProjectType error: %s", e.message)
            }
        }
        return projectType
    }

    fun isGza(context: Context?): Boolean {
        if (projectType == null) {
            getProjectType(context)
        }
        return "gza".equals(projectType, true)
    }
}
