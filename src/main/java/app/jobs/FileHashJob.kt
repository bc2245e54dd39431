/*
 * Builds a one-time request for FileHashWorker that passes the file hash and URI. The request is
 * tagged by upload kind, and its network needs depend on the cellular setting for auto backup.
 */
package app.jobs

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.workers.FileHashWorker
import java.util.concurrent.TimeUnit

class FileHashJob(private val params: UploadParams): BackgroundJob() {

    override fun createWork(context: Context): WorkRequest {
        // The auto-upload flag wins over the extension flag: if both are true the tag is
        // AUTOBACKUP, and if neither is true it is MANUAL.
        tag = if (params.isAutoUpload) "AUTOBACKUP" else if (params.isMyCloudExtensionUpload) "MY_CLOUD_EXTENSION" else "MANUAL"
        // A null hash is sent as an empty string.
        val inputData = buildInputDataFromMap(mapOf(
            "hash" to (params.hash ?: ""),
            "fileUri" to (params.fileUri)
        ))
        // Only auto backup with cellular disabled needs an unmetered network; every other case
        // accepts any connection.
        var networkType = if (tag == "AUTOBACKUP" && !AccountHelper.getEnableCellular(context)) NetworkType.UNMETERED else NetworkType.CONNECTED
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType).build()
            return OneTimeWorkRequest.Builder(FileHashWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelay, TimeUnit.SECONDS)
                .addTag(tag)
                .setInputData(buildRemoteArgs(context, inputData))
                .build()
    }

    companion object
}
