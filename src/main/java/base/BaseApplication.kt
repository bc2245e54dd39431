package base

import android.app.Application
import com.google.firebase.FirebaseApp

/** The application base that MainApplication extends. */
open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Firebase starts with the app, so that Crashlytics records the logs from here on.
        FirebaseApp.initializeApp(this)
    }
}
