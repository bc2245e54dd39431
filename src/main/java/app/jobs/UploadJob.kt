/*
 * Schedules a one-time UploadWorker request that carries the whole UploadParams as JSON, tagged
 * and constrained by upload kind in the same way as the hash job.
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
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker
import java.util.concurrent.TimeUnit

class UploadJob(private val params: UploadParams): BackgroundJob() {
    override fun createWork(context: Context): WorkRequest {
        // The tag is assigned here, so reading it through the companion extension before
        // createWork throws.
        tag = if (params.isAutoUpload) "AUTOBACKUP" else if (params.isMyCloudExtensionUpload) "MY_CLOUD_EXTENSION" else "MANUAL"
        // The network is unmetered only for auto backup with cellular off; a manual upload, for
        // example, always gets CONNECTED.
        val networkType = if (tag == "AUTOBACKUP" && !AccountHelper.getEnableCellular(context)) NetworkType.UNMETERED else NetworkType.CONNECTED
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType).build()
        // The params can be read back with BackgroundJob.toUploadParams from the "params" key.
        return OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelay, TimeUnit.SECONDS)
            .addTag(tag)
            .setInputData(buildRemoteArgs(context, buildInputData(params)))
            .build()
    }
}
