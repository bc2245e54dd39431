package app.upload

import android.content.Context
import app.upload.bridge.BackupProgressEmitter
import app.upload.bridge.FileEventHandler
import app.upload.cache.UploadCache
import com.selrovik.keystone.android.upload.model.UploadParams

/**
 * After a file landed: its hash is kept for getFileByHash, and a picked file's upload is reported
 * to JavaScript as complete.
 */
class FileEventHandlerImpl : FileEventHandler {
    override fun handleFileEvent(context: Context, params: UploadParams, fileIdEventLabel: UploadStrategy) {
        val hash = params.hash
        if (!hash.isNullOrEmpty()) UploadCache.getInstance(context).setSha256Hash(params.taskId, hash)
        if (!params.isAutoUpload) BackupProgressEmitter.sendUploadProgress(context, true, params)
    }
}
