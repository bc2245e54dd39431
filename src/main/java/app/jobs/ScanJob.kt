/*
 * Schedules a one-time CameraScannerWorker request tagged SCAN, with no input beyond the
 * remote-service arguments.
 */
package app.jobs

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker
import java.util.concurrent.TimeUnit

class ScanJob: BackgroundJob() {
    /**
     * The tag is fixed at construction, so it can be read before createWork runs.
     */
    init {
        tag = "SCAN"
    }

    override fun createWork(context: Context): WorkRequest {
        // Because the tag is always SCAN here, this resolves to NetworkType.CONNECTED.
        var networkType = if (tag == "AUTOBACKUP" && !AccountHelper.getEnableCellular(context)) NetworkType.UNMETERED else NetworkType.CONNECTED
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType).build()
        // Retries back off exponentially from the 10-second base delay.
        return OneTimeWorkRequest.Builder(CameraScannerWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelay, TimeUnit.SECONDS)
            .addTag(tag)
            .setInputData(buildRemoteArgs(context))
            .build()
    }

    companion object
}
