package startup

import com.solreno.wdt.MainApplication
import workers.AppWorkerFactory

/** The start-up work of MainApplication.onCreate that WorkManager needs before it is read. */
object StartupInitializer {
    fun init(app: MainApplication) {
        app.workerFactory = AppWorkerFactory()
    }
}
