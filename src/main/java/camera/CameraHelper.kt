package camera

import analytics.UploadAnalytics
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.jobs.BackgroundJobManager
import app.upload.AutoBackupUploadManager
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.workers.PeriodicalTaskWorker
import java.util.concurrent.TimeUnit

/**
 * The camera roll check's timer and state: PeriodicalTaskWorker runs the next check
 * (CameraBackupScanner.checkCameraItems) after a delay, longer while the battery is critical.
 */
object CameraHelper {
    private const val TIMER = "CAMERA_TIMER"
    private const val DELAY_MINUTES = 15L
    private const val LOW_BATTERY_DELAY_MINUTES = 60L

    /** Time the current scan started, 0 when none runs. */
    var scanStartedAt = 0L
        private set

    fun isCameraAvailable(context: Context): Boolean = !UploadAnalytics.isPermissionDenied(context)

    fun initialize(context: Context) = markStart(context)

    fun markStart(context: Context) {
        scanStartedAt = System.currentTimeMillis()
    }

    fun markScanStarted(context: Context) = markStart(context)

    /** A backup run ended: the next check comes after the timer. */
    fun finish(context: Context) {
        scanStartedAt = 0L
        restartTimer(context, 100)
    }

    fun restartTimer(context: Context, batteryPercent: Int) {
        val delay = if (batteryPercent < BatteryLevel.CRITICAL.level) LOW_BATTERY_DELAY_MINUTES else DELAY_MINUTES
        val work = OneTimeWorkRequest.Builder(PeriodicalTaskWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MINUTES).addTag(TIMER).build()
        WorkManager.getInstance(context).enqueueUniqueWork(TIMER, ExistingWorkPolicy.REPLACE, work)
    }

    fun reset(context: Context) {
        scanStartedAt = 0L
        BackgroundJobManager.cancelJob(context, TIMER)
    }

    fun resetState(context: Context) = reset(context)

    /** Auto backup can't go on (battery, device full): its queued uploads are paused and cancelled. */
    fun stopUploads(context: Context) {
        AutoBackupUploadManager.getInstance(context).pauseUploads()
        BackgroundJobManager.cancelJob(context, "AUTOBACKUP")
    }
}
