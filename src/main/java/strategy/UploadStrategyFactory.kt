package strategy

import android.content.Context
import app.upload.AutoBackupUploadManager
import app.upload.CancelCheck
import app.upload.ManualUploadManager
import app.upload.TaskRegistry
import app.thumbnail.UploadUtil
import com.selrovik.keystone.android.upload.model.UploadParams
import org.json.JSONObject
import rest.MultipartUploader
import rest.RestSdkWrapper

/**
 * Builds the upload of one file over MultipartUploader.
 */
object UploadStrategyFactory {
    fun create(context: Context, params: UploadParams, restWrapper: RestSdkWrapper): ChunkedUpload {
        val registry = if (params.isAutoUpload) AutoBackupUploadManager.getInstance(context).taskRegistry
        else ManualUploadManager.getInstance(context).taskRegistry
        return ChunkedUpload(params, restWrapper, registry)
    }
}

/**
 * A resumable upload: the file entry is created with its metadata and thumbnails, then the bytes
 * go in chunks whose size follows the measured network rate, the last one committing the file.
 * The upgrade writes the local hash onto the file the device already holds under this name.
 */
class ChunkedUpload(
    private val params: UploadParams,
    private val restWrapper: RestSdkWrapper,
    private val registry: TaskRegistry
) {
    private fun metadata(): String {
        val json = JSONObject(
            restWrapper.buildCreateFolderBody(
                params.name, params.targetFolderId, params.fileCreationDate, params.fileModifiedDate, false, params.hash
            )
        )
        params.fileMimeType?.let { json.put("mimeType", it) }
        return json.toString()
    }

    fun upload(context: Context, callback: CancelCheck) {
        val uploader = MultipartUploader(params)
        uploader.setHeader(metadata())
        val created = uploader.createResumableFile(context, params.thumbnails)
        if (created["NEED_UPLOAD"] != true) return
        params.fileUploadId = created["FILE_ID"] as String
        params.setCursor(0L).setTransferredSize(0L)
        do {
            if (callback.isCancelled()) return
            val chunkSize = registry.currentNetworkRate().chunkSize
            val done = params.cursor + chunkSize >= params.fileSize
            val meter = uploader.updateResumableFile(context, params, chunkSize, done)
            params.setCursor(params.cursor + meter.bytes).setTransferredSize(params.cursor)
            registry.updateNetworkRate(meter.elapsedSeconds)
        } while (!done)
    }

    fun upgrade(context: Context, callback: CancelCheck) {
        if (callback.isCancelled()) return
        val corId = UploadUtil.generateCorId(context, params)
        val fileId = restWrapper.findFileId(params.deviceURL!!, params.accessToken!!, restWrapper.encodeName(params.name), params.targetFolderId, corId)
        if (fileId.isEmpty()) return
        params.fileUploadId = fileId
        val uploader = MultipartUploader(params)
        uploader.setHeader(JSONObject().put("custom", params.hash).toString())
        uploader.updateFile(corId, fileId)
    }
}
