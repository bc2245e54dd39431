/*
 * Callback contract that upload code uses to report per-file stages (started, retry, completed,
 * failed), batch results carried in LocalyticsParams, throttling measured in bytes, and analytics
 * messages and JSON events. Every member returns Unit, so implementers only observe and report.
 */
package app.upload.bridge

import android.content.Context

import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

import org.json.JSONObject

interface UploadEventListener {
    fun reportThrottle(isAuto:Boolean,bytes:Long,isVideo:Boolean)
    fun onFileCompleted(params:UploadParams)
    fun onFileFailed(params:UploadParams)
    fun onFileStarted(context:Context,params:UploadParams)
    fun onFileRetry(context:Context,operation: String,details:String,params:UploadParams)
    fun onBatchComplete(params: LocalyticsParams)
    fun onBatchError(params: LocalyticsParams)
    fun trackUploadFailure(context:Context,params:UploadParams,event:UploadEvent)
    fun trackUploadEvent(context:Context,params:UploadParams,event:UploadEvent)
    /**
     * corId is the only nullable argument. sessionId and sessionCount arrive together with the
     * autoUpload flag and the DeviceType.
     */
    fun startBackup(context:Context,operation:String,details:String,corId:String?,sessionId:String,sessionCount:Int,autoUpload:Boolean,deviceType:DeviceType)
    fun logAnalytics(context:Context,operation: SumoLogicMessage,message:String)
    /**
     * The JSON details are paired with explicit session and device ids rather than an
     * UploadParams.
     */
    fun sendJsonEvent(context:Context,details: JSONObject, sessionId: String, deviceId: String)
}
