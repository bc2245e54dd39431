package app.upload.bridge

import android.content.Context

import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

import org.json.JSONObject

/**
 * Receives per-file, per-batch, throttle, analytics and backup-start notifications from the upload
 * code. Most callbacks get the UploadParams of the file concerned; the batch callbacks get
 * LocalyticsParams instead.
 */
interface UploadEventListener {
    fun reportThrottle(throttled:Boolean,failureCount:Long,isApiThrottle:Boolean)
    fun onFileCompleted(params:UploadParams)
    fun onFileFailed(params:UploadParams)
    fun onFileStarted(context:Context,params:UploadParams)
    fun onFileRetry(context:Context,uploadMethod: String,DeviceType:String,params:UploadParams)
    fun onBatchComplete(params: LocalyticsParams)
    fun onBatchError(params: LocalyticsParams)
    fun trackUploadFailure(context:Context,params:UploadParams,event:UploadEvent)
    fun trackUploadEvent(context:Context,params:UploadParams,event:UploadEvent)
    fun startBackup(displayName:Context,source:String,deviceId:String,folderSize:String?,fileSize:String,skipped:Int,isManualUploadAutoBackup:Boolean,deviceType:DeviceType)
    fun logAnalytics(context:Context,methodSequence: SumoLogicMessage,tag:String)
    fun sendJsonEvent(context:Context,jBody: JSONObject, tag: String, deviceId: String)
}
