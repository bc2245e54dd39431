/*
 * Produces a file hash as worker output. A hash given in the input is echoed back; otherwise the
 * file at "fileUri" is hashed. The output also carries the start time and a "success" flag. The
 * worker returns success in every case, so callers must read that flag to detect failure.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import app.thumbnail.FileHashHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileHashWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork() = withContext(Dispatchers.IO) {
        val resultBuilder = Data.Builder()
        try {
            resultBuilder.putLong("started", System.currentTimeMillis())
            val hash = inputData.getString("hash")
            // An empty string counts as absent, so hashing falls back to the file URI.
            if (!hash.isNullOrEmpty()) {
                resultBuilder.putString("hash", hash)
            } else {
                // A missing "fileUri" throws here. The catch below turns that into "success" =
                // false.
                val fileUri = inputData.getString("fileUri")!!
                resultBuilder.putString("hash", FileHashHelper.hashFileUri(applicationContext, fileUri))
            }
            resultBuilder.putBoolean("success", true)
            Result.success(resultBuilder.build())
        } catch (e: Exception) {
            // "started" is already in the builder, so failed results still report when the work
            // began.
            resultBuilder.putBoolean("success", false)
            Result.success(resultBuilder.build())
        }
    }
}
