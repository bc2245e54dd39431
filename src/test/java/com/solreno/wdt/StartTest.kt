/*
 * Checks how MainActivity starts under Robolectric and what it does once running. The tests cover
 * its theme and React surface, the app locale and WorkManager factory, the dialogs shown for
 * notification intents, recreation after a locale change, and the power receiver that is tied to
 * the resumed state. Each test builds its own activity with setup(), which takes it to resumed.
 * The JavaScript helper sends calls into the app and reads the events the app sent to JavaScript.
 */
package com.solreno.wdt

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactRootView
import com.selrovik.keystone.android.upload.broadcastreceiver.PowerConnectionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each use reads the current application; the cast requires the manifest to name
     * MainApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun `the app starts and MainActivity resumes with its theme and the React surface`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // Compares the theme resource actually set on the activity.
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        // The first child of the content frame must be the React root view.
        assertTrue(activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) is ReactRootView)
        assertEquals(app.deviceLocaleTag, app.locale)
        assertTrue(app.workManagerConfiguration.workerFactory is workers.AppWorkerFactory)
        // A later MainActivity, with React running, tells JavaScript the last one is gone.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only event names are compared, and exactly one event is expected.
        assertEquals(listOf("activityDestroyed"), JavaScript(app).events.map { it.first })
    }

    @Test
    fun `the notification intents show their dialogs with the texts JavaScript stored`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The texts are stored first, because the dialogs read them when each intent arrives.
        JavaScript(app).call("WDTransferManager", "setNotificationOptions", mapOf(
            "stoppedNotificationTitle" to "Backup stopped", "stoppedNotificationBody" to "Open the app",
            "stoppedManualNotificationTitle" to "Upload stopped", "stoppedManualNotificationBody" to "Try again",
            "rootNotFoundNotificationTitle" to "No device", "rootNotFoundNotificationBody" to "Sign in again",
            "stoppedNotificationOk" to "OK"))
        fun dialogFor(vararg extras: String): List<String> {
            // newIntent delivers the intent to the resumed activity, with each named extra set to
            // true. The dialog it shows is then read as title, message and positive button.
            controller.newIntent(Intent().apply { extras.forEach { putExtra(it, true) } })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            return listOf(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text,
                dialog.findViewById<TextView>(android.R.id.message)!!.text,
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).text).map { it.toString() }
        }
        // isAutobackupStopped with isRootNotFound gives the stopped texts, not the root-not-found
        // ones. The next two lines show that isManualUpload picks the manual texts and
        // isRootNotFound alone picks its own.
        assertEquals(listOf("Backup stopped", "Open the app", "OK"), dialogFor("isAutobackupStopped", "isRootNotFound"))
        assertEquals(listOf("Upload stopped", "Try again", "OK"), dialogFor("isAutobackupStopped", "isManualUpload"))
        assertEquals(listOf("No device", "Sign in again", "OK"), dialogFor("isRootNotFound"))
    }

    @Test
    fun `a locale change recreates MainActivity`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()
        controller.pause()
        // The locale is changed while the activity is paused, so resume is the point where the
        // change is seen.
        app.resources.configuration.setLocale(Locale.FRANCE)
        controller.resume()
        // Runs the queued recreation; without it the first activity would not be destroyed yet.
        shadowOf(Looper.getMainLooper()).idle()
        // For Locale.FRANCE, app.locale is expected to be "fr_FR".
        assertEquals(Locale.FRANCE.toString(), app.locale)
        assertTrue(first.isDestroyed && controller.get() !== first)
        // The recreated activity sends no "activityDestroyed": it is the same screen.
        assertEquals(emptyList<Any>(), JavaScript(app).events)
    }

    @Test
    fun `power-connected broadcasts reach the receiver only while MainActivity is resumed`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val powerConnected = Intent(Intent.ACTION_POWER_CONNECTED)
        fun receivers() = shadowOf(app).getReceiversForIntent(powerConnected)
        // single() fails if no receiver, or more than one, is registered for the power intent.
        assertTrue(receivers().single() is PowerConnectionReceiver)
        controller.pause()
        // After pause, no receiver remains for the intent.
        assertTrue(receivers().isEmpty())
    }
}
