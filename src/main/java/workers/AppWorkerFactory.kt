/*
 * Builds WorkManager workers by class name, so that UploadWorker can receive constructor
 * dependencies that the default reflective factory cannot supply. The other three workers get only
 * the context and parameters. Any other class name returns null, and WorkManager then falls back
 * to its default factory.
 */
package workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import app.factory.ServiceFactory
import app.upload.AutoBackupUploadManager
import com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker
import com.selrovik.keystone.android.upload.upload.workers.FileHashWorker
import com.selrovik.keystone.android.upload.upload.workers.PeriodicalTaskWorker
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker
import rest.RestSdkWrapper

/**
 * Makes the app's four workers; UploadWorker gets the auto backup queue, the REST client and the
 * post-upload handler.
 */
class AppWorkerFactory : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? = when (workerClassName) {
        // Every call builds a new REST client and service, while the backup manager comes from
        // getInstance.
        UploadWorker::class.java.name -> UploadWorker(
            appContext, workerParameters, AutoBackupUploadManager.getInstance(appContext),
            RestSdkWrapper(), ServiceFactory.create()
        )
        FileHashWorker::class.java.name -> FileHashWorker(appContext, workerParameters)
        CameraScannerWorker::class.java.name -> CameraScannerWorker(appContext, workerParameters)
        PeriodicalTaskWorker::class.java.name -> PeriodicalTaskWorker(appContext, workerParameters)
        else -> null
    }
}
