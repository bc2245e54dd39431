/*
 * Hosts the React Native UI and ties its lifecycle to state held in MainApplication. onCreate and
 * onResume share the application's locale and isRecreating fields: a device locale change seen on
 * resume triggers recreate, and the next onCreate skips its JS event for that restart. A
 * power-connected receiver is registered on every resume and unregistered on every pause. New
 * intents that carry upload-status extras are shown as alert dialogs.
 */
package com.solreno.wdt

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.analytics.localytics.LocalyticsTracker
import base.StyleResources
import com.facebook.react.ReactActivity
import com.reactnative.googlecast.GoogleCastModule
import com.selrovik.keystone.android.upload.broadcastreceiver.PowerConnectionReceiver
import com.selrovik.keystone.android.upload.model.AccountHelper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "solreno"

  private lateinit var powerConnectionReceiver: PowerConnectionReceiver
  /**
   * Emits "activityDestroyed" to JS listeners with no payload; if no React context exists yet, the
   * safe calls make this a no-op.
   */
  private fun sendActivityDestroyedEvent() {
    val mainApp = application as MainApplication
    val context = mainApp.reactHost.currentReactContext
    val jsModule =
            context?.getJSModule(
                    com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
            )
    jsModule?.emit("activityDestroyed", null)
  }
  /**
   * The dialog can be cancelled, and its single button has no listener, so pressing it only
   * dismisses the dialog.
   */
  private fun showAlertDialog(title: String?, message: String?, button: String?) {
    val alertDialog = AlertDialog.Builder(this)
    alertDialog
            .setMessage(message)
            .setTitle(title)
            .setCancelable(true)
            .setPositiveButton(button, null)
    alertDialog.show()
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate so that the views created there use it.
    setTheme(StyleResources.appTheme)
    val mainApp = application as MainApplication
    // After a locale recreate, isRecreating is true, so the event is skipped once and the flag is
    // cleared for the next fresh create.
    if (!mainApp.isRecreating) {
      sendActivityDestroyedEvent()
    }
    mainApp.isRecreating = false
    // Passing null instead of savedInstanceState means no saved view or fragment state is
    // restored.
    super.onCreate(null)
    // init and configure Google Cast library
    GoogleCastModule.initializeCast(this)
  }
  override fun onDestroy() {
    super.onDestroy()
    LocalyticsTracker.uploadAndCloseSession(applicationContext)
    com.bumptech.glide.Glide.get(this).clearMemory()
  }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent)
        // Only the presence of each extra is checked. isAutobackupStopped takes precedence over
        // isRootNotFound, and isManualUpload selects the manual-upload wording.
        if (intent.hasExtra("isAutobackupStopped")) {
            showAlertDialog(
                    if (intent.hasExtra("isManualUpload")) AccountHelper.getStoppedManualNotificationTitle(this@MainActivity) else AccountHelper.getStoppedNotificationTitle(this@MainActivity),
                    if (intent.hasExtra("isManualUpload")) AccountHelper.getStoppedManualNotificationBody(this@MainActivity) else AccountHelper.getStoppedNotificationBody(this@MainActivity),
                    AccountHelper.getStoppedNotificationOk(this@MainActivity))
        } else if (intent.hasExtra("isRootNotFound")) {
            showAlertDialog(
                    AccountHelper.getNotFoundNotificationTitle(this@MainActivity),
                    AccountHelper.getNotFoundNotificationBody(this@MainActivity),
                    AccountHelper.getStoppedNotificationOk(this@MainActivity))
        }
    }
  override fun onPause() {
    // This is paired with onResume, which creates and registers a fresh receiver each time.
    unregisterReceiver(powerConnectionReceiver)
    try {
      // An AssertionError thrown inside super.onPause is swallowed so that the pause completes.
      super.onPause()
    } catch (e: AssertionError) {
      // ignore
    }
  }
  override fun onResume() {
    powerConnectionReceiver = PowerConnectionReceiver()
    val powerConnectedFilter = IntentFilter(Intent.ACTION_POWER_CONNECTED)
    this.registerReceiver(powerConnectionReceiver, powerConnectedFilter)
    val app = (application as MainApplication)
    val locale = app.locale
    val deviceLocale = app.deviceLocaleTag
    // On a device locale change, stores the new tag, marks the recreate and restarts the activity.
    // super.onResume runs on both paths: Android refuses an onResume without it.
    super.onResume()
    if (locale != deviceLocale) {
      app.locale = deviceLocale
      app.isRecreating = true
      this.recreate()
    }
  }

}
