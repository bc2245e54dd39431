/*
 * Base for WorkManager jobs: subclasses build a WorkRequest in createWork, using the shared
 * input-data helpers and a 10-second exponential backoff base. UploadParams travel as one JSON
 * string under the "params" key and are read back with toUploadParams. buildRemoteArgs adds the
 * package and class keys that RemoteListenableWorker needs to run the work in UploadService.
 */
package app.jobs

import android.content.ComponentName
import android.content.Context
import androidx.work.Data
import androidx.work.WorkRequest
import androidx.work.multiprocess.RemoteListenableWorker
import com.google.gson.Gson
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.service.UploadService

abstract class BackgroundJob {
    /**
     * Each subclass must set this before it is read, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var tag: String
    private var backoffDelay: Long = 10

    abstract fun createWork(context: Context): WorkRequest

    protected fun buildInputData(params: UploadParams): Data {
        return Data.Builder()
            .putAll(params.toParamsMap())
            .build()
    }

    protected fun buildInputDataFromMap(params: Map<String, Any?>): Data {
       return Data.Builder()
            .putAll(params)
            .build()
    }

    fun buildRemoteArgs(context: Context, data: Data? = null): Data {
        val componentName = ComponentName(context.packageName, UploadService::class.java.name)
        // Caller keys go in first, so the two remote keys override any keys with the same name.
        return Data.Builder()
            .also { builder -> data?.let { builder.putAll(it) } }
            .putString(RemoteListenableWorker.ARGUMENT_PACKAGE_NAME, componentName.packageName)
            .putString(RemoteListenableWorker.ARGUMENT_CLASS_NAME, componentName.className)
            .build()
    }

    companion object {
        val BackgroundJob.tag: String get() = this.tag
        val BackgroundJob.backoffDelay: Long get() = this.backoffDelay

        private fun UploadParams.toParamsMap(): Map<String, Any?> {
            return mapOf(
                "params" to Gson().toJson(this)
            )
        }

        fun toUploadParams(data: Data): UploadParams {
            return Gson().fromJson(data.getString("params"), UploadParams::class.java)
        }
    }
}
