package app.config

import com.selrovik.keystone.android.upload.model.AppData

/**
 * The app's notification data, handed in by UploadManager.init at the start.
 */
object AppDataProvider {
    private var appData: AppData? = null

    fun setAppData(data: AppData) {
        appData = data
    }

    fun getAppData(): AppData = appData!!
}
