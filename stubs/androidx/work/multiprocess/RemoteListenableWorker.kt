// Stand-in for work-multiprocess's RemoteListenableWorker (not served): the work runs in this process.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture

abstract class RemoteListenableWorker(context: Context, parameters: WorkerParameters) :
    ListenableWorker(context, parameters) {

    abstract fun startRemoteWork(): ListenableFuture<Result>

    /**
     * Needs no ARGUMENT_ keys, whereas work-multiprocess fails the work without a package name.
     */
    override fun startWork(): ListenableFuture<Result> = startRemoteWork()

    companion object {
        const val ARGUMENT_PACKAGE_NAME = "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME"
        const val ARGUMENT_CLASS_NAME = "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME"
    }
}
