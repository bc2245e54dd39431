package upload

import analytics.UploadAnalytics
import android.content.Context
import app.config.AppDataProvider
import app.upload.bridge.UploadEventListener
import com.selrovik.keystone.android.upload.model.AppData

/**
 * The upload code's start: keeps the app's notification data for the upload service and the
 * listener that receives the upload analytics.
 */
object UploadManager {
    fun init(context: Context, appData: AppData, listener: UploadEventListener) {
        AppDataProvider.setAppData(appData)
        UploadAnalytics.listener = listener
    }
}
