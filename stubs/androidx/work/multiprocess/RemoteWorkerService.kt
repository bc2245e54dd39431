// Stand-in for work-multiprocess's RemoteWorkerService (not served): a plain service; the remote workers run in-process.
package androidx.work.multiprocess

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class RemoteWorkerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
