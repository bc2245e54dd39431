// Stand-in for work-multiprocess's RemoteCoroutineWorker (not served): doRemoteWork runs in this process.
package androidx.work.multiprocess

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class RemoteCoroutineWorker(context: Context, parameters: WorkerParameters) :
    RemoteListenableWorker(context, parameters) {
    private val job = Job()

    abstract suspend fun doRemoteWork(): Result

    override fun startRemoteWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        CoroutineScope(Dispatchers.Default + job).launch {
            try {
                completer.set(doRemoteWork())
            } catch (e: Throwable) {
                completer.setException(e)
            }
        }
        "RemoteCoroutineWorker"
    }

    override fun onStopped() {
        super.onStopped()
        job.cancel()
    }
}
