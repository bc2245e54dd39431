package app.upload

import android.content.Context
import app.upload.bridge.BackupProgressEmitter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.google.gson.Gson
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The queue of the files that JavaScript picks for upload (and of the share extension's files):
 * each goes PENDING, then UPLOADING, to the manual upload device.
 */
class ManualUploadManager private constructor(context: Context) : UploadQueue(context) {
    private val gson = Gson()
    private val stopped = AtomicBoolean()

    companion object : LazyValue<ManualUploadManager, Context>(::ManualUploadManager)

    fun isAutobackupStopped() = stopped.get()

    fun setAutobackupStopped(stop: Boolean) = stopped.set(stop)

    /**
     * Queues the picked files. Each map holds UploadParams fields under their JSON names
     * (fileUri, taskId, targetFolderId, fileGroupId, ...); a file without taskId is known by its
     * URI.
     */
    fun addAll(files: ReadableArray) {
        val deviceId = AccountHelper.getManualUploadDeviceId(context)
        val items = (0 until files.size()).mapNotNull { files.getMap(it) }.map {
            gson.fromJson(gson.toJson(it.toHashMap()), UploadParams::class.java).apply {
                this.deviceId = deviceId
                if (taskId.isEmpty()) taskId = fileUri
            }
        }
        setAutobackupStopped(false)
        submitItems(false, items)
        for (params in items) {
            val priority = if (params.isMyCloudExtensionUpload) JobPriority.MY_CLOUD_EXTENSION else JobPriority.MANUAL
            addToQueue(deviceId, params.taskId, priority)
        }
        processQueue(deviceId)
    }

    /**
     * Resolves the files still waiting or uploading, in the form addAll takes them.
     */
    fun getUploadItems(promise: Promise) {
        val array = Arguments.createArray()
        for (item in database.getUploadItems(false)) {
            val params = item.uploadParams ?: continue
            @Suppress("UNCHECKED_CAST")
            array.pushMap(Arguments.makeNativeMap(gson.fromJson(gson.toJson(params), Map::class.java) as Map<String, Any?>))
        }
        promise.resolve(array)
    }

    /**
     * Drops the given task ids from the queue; a file already uploading finishes.
     */
    fun cancelUpload(fileIds: ReadableArray) {
        val deviceId = AccountHelper.getManualUploadDeviceId(context)
        for (i in 0 until fileIds.size()) {
            val taskId = fileIds.getString(i) ?: continue
            removeJob(UploadParams().setDeviceId(deviceId).setTaskId(taskId), false)
            database.removeUploadItem(taskId)
        }
    }

    override fun onJobFinished(
        params: UploadParams,
        success: Boolean,
        cancelled: Boolean,
        isCancelAll: Boolean,
        isCancelFolder: Boolean
    ) {
        removeJob(params, false)
        database.removeUploadItem(params.taskId)
        if (cancelled) return
        BackupProgressEmitter.sendUploadProgress(context, success, params)
        if (isCancelAll) clearDevice(false, params.deviceId) else processQueue(params.deviceId)
    }
}
