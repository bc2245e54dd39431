/*
 * Runs the pending auto-backup uploads in a multiprocess WorkManager worker on the IO dispatcher
 * and turns each failure into a work result. Only errors outside the two recognised kinds cause a
 * retry. A forbidden response or a network error ends the run as success after updating app state.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import camera.CameraHelper
import app.errors.DetailedException
import app.errors.NetworkException
import app.thumbnail.UploadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import app.upload.AutoBackupUploadManager
import java.net.HttpURLConnection

class CameraScannerWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) :
    RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork(): Result = withContext(Dispatchers.IO) {
        try {
            AutoBackupUploadManager.getInstance(applicationContext).uploadPendingItems()
            Result.success()
        } catch (e: Exception) {
            // A null message is logged as the text "null" because toString is called on the
            // nullable message.
            Logger.d("CameraScannerJob %s", e.message.toString())
            when {
                // A 403 counts as final: auto backup is flagged as stopped and success is
                // returned, so WorkManager schedules no retry.
                e is DetailedException && e.code == HttpURLConnection.HTTP_FORBIDDEN -> {
                    UploadUtil.updateAutobackupStopped(applicationContext, true)
                    Result.success()
                }
                e is NetworkException -> {
                    UploadUtil.checkRootNotFound(applicationContext)
                    Result.success()
                }
                else -> {
                    // Camera helper state is reset and the scanning flag is cleared before
                    // retrying, so the retried run does not start with scanning still marked true.
                    CameraHelper.reset(applicationContext)
                    AutoBackupUploadManager.getInstance(applicationContext).setScanning(false)
                    Result.retry()
                }
            }
        }
    }
}
