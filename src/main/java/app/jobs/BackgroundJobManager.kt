/*
 * Submits BackgroundJob requests to WorkManager and cancels them by tag. enqueueJobAndObserve
 * builds the request first so its id is known, then registers a LiveData observer on the main
 * thread. It enqueues the work only after that, so the observer is in place before submission.
 */
package app.jobs

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BackgroundJobManager {
    fun enqueueJob(context: Context, job: BackgroundJob) {
        WorkManager.getInstance(context)
            .enqueue(job.createWork(context))
    }

    /**
     * The callback runs once, with cancelled false on SUCCEEDED or FAILED and true on CANCELLED, then the
     * observer is removed.
     */
    fun enqueueJobAndObserve(context: Context, job: BackgroundJob, callback: (data: Data, cancelled: Boolean)->Unit) {
        // Created once, so the id being observed and the request being enqueued match.
        val work = job.createWork(context)
        CoroutineScope(Dispatchers.Default).launch {
            val liveData = WorkManager.getInstance(context)
                .getWorkInfoByIdLiveData(work.id)

            // observeForever has to be called on the main thread
            withContext(Dispatchers.Main) {
                liveData.observeForever(object : Observer<WorkInfo> {
                    override fun onChanged(info: WorkInfo) {
                        info ?: return
                        // ENQUEUED, RUNNING and BLOCKED updates are ignored, and the observer
                        // stays until a terminal state arrives.
                        if (info.state == WorkInfo.State.SUCCEEDED || info.state == WorkInfo.State.FAILED) {
                            liveData.removeObserver(this)
                            callback(info.outputData, false)
                        } else if (info.state == WorkInfo.State.CANCELLED) {
                            liveData.removeObserver(this)
                            callback(info.outputData, true)
                        }
                    }
                })
            }

            // Runs after withContext returns, that is, after observeForever has registered.
            WorkManager.getInstance(context)
                .enqueue(work)
        }
    }

    /**
     * jobId is matched as a tag, so every request carrying that tag is cancelled.
     */
    fun cancelJob(context: Context, jobId: String) {
        WorkManager.getInstance(context)
            .cancelAllWorkByTag(jobId)
    }

    fun cancelJobWithCallback(context: Context, jobId: String, callback: () -> Unit) {
        WorkManager.getInstance(context)
            .cancelAllWorkByTag(jobId)
        // Invoked right after the cancel request is issued, without waiting for the work to stop.
        callback()
    }
}
