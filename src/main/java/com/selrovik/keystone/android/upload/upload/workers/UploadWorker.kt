/*
 * Uploads one file described by UploadParams, built from the worker input, through the injected
 * UploadStrategy and reports the outcome as output Data. Auto uploads are skipped when backup is
 * disabled or the battery is critical. Otherwise uploadFile runs on IO, and on failure shouldRetry
 * chooses between a retry and success with flags. Every helper writes into the one shared
 * resultBuilder, so keys set by finishUpload or shouldRetry end up in buildOutputData's result.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import analytics.UploadAnalytics
import app.upload.bridge.FileEventHandler
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadParams
import app.errors.DetailedException
import app.errors.UrlRequestException
import app.thumbnail.UploadErrorHandler
import app.thumbnail.UploadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import app.jobs.BackgroundJob
import app.upload.AutoBackupUploadManager
import app.upload.CancelCheck
import app.upload.UploadStrategy

class UploadWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val autoBackupUploadManager: AutoBackupUploadManager,
    private val restWrapper: UploadStrategy,
    private val localCache: FileEventHandler,
) : RemoteCoroutineWorker(appContext, workerParams), CancelCheck {

    /**
     * Built once per worker instance from inputData; doRemoteWork and the helpers then change
     * these params in place.
     */
    private val uploadParams = BackgroundJob.toUploadParams(inputData)
    private val resultBuilder = Data.Builder()

    /**
     * Passed to restWrapper.execute as this@UploadWorker, so the upload can poll whether
     * WorkManager has stopped this worker.
     */
    override fun isCancelled() = isStopped

    override suspend fun doRemoteWork(): Result {
        val context = applicationContext
        uploadParams.responseCode = 0
        // runAttemptCount is 0 on the first run, so retryCount tells the strategy how many earlier
        // attempts there were.
        uploadParams.retryCount = runAttemptCount
        // A skipped auto upload returns empty output with no "success" key and is never retried.
        if (uploadParams.isAutoUpload &&
            (!AccountHelper.getEnableBackup(context) || UploadUtil.isBatteryCritical(context, false))) {
            return Result.success(resultBuilder.build())
        }
        return withContext(Dispatchers.IO) {
            try {
                uploadParams.uploadFile()
                Result.success(uploadParams.buildOutputData())
            } catch (e: Exception) {
                // A stopped worker never retries, whatever the error.
                if (!isStopped && uploadParams.shouldRetry(context, e)) {
                    Result.retry()
                } else Result.success(uploadParams.buildOutputData())
            }
        }
    }

    private fun UploadParams.buildOutputData(): Data {
        val hasThumbnails = thumbnails != null && thumbnails!!.isNotEmpty()
        resultBuilder.putBoolean("hasThumbnails", hasThumbnails)
        resultBuilder.putString("fileUploadId", fileUploadId)
        resultBuilder.putInt("responseCode", responseCode)
        return resultBuilder.build()
    }

    private fun UploadParams.uploadFile() {
        if (isAutoUpload) {
            // The device map must contain deviceId. A missing entry throws here, and that
            // exception goes through shouldRetry like any upload error.
            targetFolderId = autoBackupUploadManager.getFolderIdByDevice()[deviceId]!!
        } else {
            UploadUtil.fillUploadParams(UploadUtil.resolveFileInfo(applicationContext, fileUri), this)
        }
        restWrapper.execute(applicationContext, this, this@UploadWorker)
        // If the worker was stopped during execute, cache handling and finishUpload are skipped,
        // so "success" is never written as true.
        if (!isStopped) {
            if (!isNeedHashUpgrade) {
                localCache.handleFileEvent(applicationContext, this, restWrapper)
            }
            finishUpload()
        }
    }

    private fun UploadParams.shouldRetry(context: Context, e: Exception): Boolean {
        // Auto uploads that fail with UrlRequestException never retry and report failure without
        // cancelling other uploads.
        if (isAutoUpload && e is UrlRequestException) {
            resultBuilder.putBoolean("success", false)
            resultBuilder.putBoolean("isCancelAll", false)
            return false
        }
        // When the error handler accepts the exception, only the attempt count decides whether to
        // retry.
        if (UploadErrorHandler.handleUploadException(context, e, this, restWrapper)) {
            Logger.e("UploadJob.onRun() %s", e.message)
            return shouldRetryAttempt()
        }
        if (!isAutoUpload && isPermanentError()) {
            // Cancel all pending upload requests
            resultBuilder.putBoolean("success", false)
            resultBuilder.putBoolean("isCancelAll", true)
            // Folder is in trash or not accessible
            resultBuilder.putBoolean("isCancelFolder", isTerminalApiError(e))
            return false
        }
        // Any exception not matched above ends the upload as complete: finishUpload writes
        // "success" = true and no retry is requested.
        finishUpload()
        return false
    }

    private val maxRunAttempts = 3

    private fun UploadParams.shouldRetryAttempt(): Boolean {
        // Counting starts at 0, so runs 0 to 2 retry and the run with count 3 stops. An auto
        // upload is then handed to retryUpload.
        if (runAttemptCount == maxRunAttempts) {
            // Max retries reached
            if (isAutoUpload) autoBackupUploadManager.retryUpload(this)
            return false
        }
        return true
    }

    private fun UploadParams.finishUpload() {
        // Only camera pictures from manual uploads are deleted after upload.
        if (!isAutoUpload && isCameraUpload)
            UploadUtil.deletePictureFile(applicationContext, name)

        UploadAnalytics.logUpload(
            isAutoUpload,
            transferredSize,
            fileMimeType?.startsWith("video/") == true)
        resultBuilder.putBoolean("success", true)
    }

    /**
     * For example, responseCode 404 is permanent, so a manual upload cancels all requests, while
     * 500 falls through to finishUpload.
     */
    private fun UploadParams.isPermanentError() =
        responseCode == 400 || responseCode == 403 ||
                responseCode == 404 || responseCode == 507

    /**
     * Matches JSON key text inside the message. For example, code 404 with "parentNotFound"
     * returns true, but 404 with "fileInTrash" returns false.
     */
    private fun UploadParams.isTerminalApiError(e: Exception): Boolean {
        if (e is DetailedException) {
            return (e.code == 400 && e.message!!.contains("\"key\":\"fileInTrash\"")) ||
                    (e.code == 404 && e.message!!.contains("\"key\":\"parentNotFound\""))
        }
        return false
    }
}
