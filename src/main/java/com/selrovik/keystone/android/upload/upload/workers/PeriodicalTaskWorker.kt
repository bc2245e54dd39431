/*
 * Runs the camera item check from CameraBackupScanner inside a multiprocess worker and reports
 * success after it returns. Any exception from the check is not caught here.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import app.thumbnail.CameraBackupScanner

class PeriodicalTaskWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) :
    RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork(): Result {
        CameraBackupScanner.checkCameraItems(applicationContext)
        return Result.success()
    }
}
