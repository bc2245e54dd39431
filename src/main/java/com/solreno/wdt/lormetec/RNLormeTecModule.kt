/*
 * Exposes to JavaScript the files another app shares into the share activity. `data` waits until
 * `RNLormeTecActivity` is the current activity. It then goes through `permissionsCheck`, which on
 * older Android versions makes sure the storage permissions are granted. Next, `processIntent`
 * reads that activity's launching intent, and `updateItems` turns each shared URI into one map in
 * the array that resolves the promise. `close` finishes the share activity, but only while it is
 * the current one.
 */
package com.solreno.wdt.lormetec

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import app.lormetec.SharedFileResolver

class RNLormeTecModule(context: ReactApplicationContext?) : ReactContextBaseJavaModule(context) {

  companion object {
    private const val ID_KEY = "id"
    private const val FILENAME_KEY = "fileName"
    private const val SOURCE_KEY = "source"
    private const val PATH_KEY = "path"
    private const val PROGRESS_KEY = "progress"
    private const val PERMISSION_DENIED_MESSAGE = "PERMISSION_DENIED"
  }

  override fun getName(): String = "RNLormeTec"

  /**
   * From Android R onward the permissions list is ignored and the intent is read at once. Below R,
   * only the permissions not yet granted are requested; if all are already granted, the intent is
   * processed directly.
   */
  private fun permissionsCheck(context: Context, permissions: List<String>, promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        promise.resolve(processIntent(currentActivity!!))
      } catch (err: Exception) {
        promise.reject(err.message ?: err.toString(), "")
      }
    } else {
      val missingPermissions = arrayListOf<String>()
      permissions.forEach {
        if (context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
          missingPermissions.add(it)
        }
      }
      // The cast needs a `PermissionAwareActivity`; `data` passes the `RNLormeTecActivity`, which
      // as a `ReactActivity` implements it.
      if (missingPermissions.isNotEmpty()) {
        (context as PermissionAwareActivity).requestPermissions(missingPermissions.toTypedArray(), 1) { requestCode, _, grantResults ->

          if (requestCode != 1) {
            // Only results for request code 1, the code passed in this call, are handled.
            return@requestPermissions true
          }

          // One denied permission rejects the whole call with `PERMISSION_DENIED`, even if the
          // others were granted.
          for (action in grantResults) {
            if (action == PackageManager.PERMISSION_DENIED) {
              promise.reject(PERMISSION_DENIED_MESSAGE, "")
              return@requestPermissions true
            }
          }

          try {
            promise.resolve(processIntent(context))
          } catch (err: Exception) {
            promise.reject(err.message!!, "")
          }

          return@requestPermissions true
        }
      } else {
        try {
          promise.resolve(processIntent(context))
        } catch (err: Exception) {
          promise.reject(err.message!!, "")
        }
      }
    }

  }

  /**
   * `ACTION_SEND` and `ACTION_VIEW` give at most one item, taken from `EXTRA_STREAM` or else the
   * intent data. `ACTION_SEND_MULTIPLE` gives one item per URI in `EXTRA_STREAM`. Any other action
   * gives an empty array.
   */
  private fun processIntent(context: Context): WritableArray {
    val items = Arguments.createArray()

    val activity = context as Activity
    val intent = activity.intent
    val action = intent.action

    if (Intent.ACTION_SEND == action || Intent.ACTION_VIEW == action) {
      // The typed `getParcelableExtra` overload is used only above `S_V2`, that is from API 33.
      val uri: Uri? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(Intent.EXTRA_STREAM)
      } ?: intent.data

      uri?.let {
        updateItems(items, activity, it)
      }
    } else if (Intent.ACTION_SEND_MULTIPLE == action) {
      val uris: ArrayList<Uri?>? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
      }

      uris?.forEach {
        updateItems(items, activity, it!!)
      }
    }

    return items
  }

  /**
   * `source` and `path` both hold the resolved path and `progress` starts at 0.0, so every pushed
   * item has the same five keys.
   */
  private fun updateItems(items: WritableArray, activity: Activity, uri: Uri) {
    val fileDetail = SharedFileResolver.resolveFile(activity, uri)
    val filePath = fileDetail.path
    val fileMap = Arguments.createMap().apply {
      putString(ID_KEY, fileDetail.id)
      putString(FILENAME_KEY, fileDetail.name)
      putString(SOURCE_KEY, filePath)
      putString(PATH_KEY, filePath)
      putDouble(PROGRESS_KEY, 0.0)
    }
    items.pushMap(fileMap)
  }

  /**
   * Does nothing while some other activity is current.
   */
  @ReactMethod
  fun close() {
    val activity = currentActivity
    if (activity is RNLormeTecActivity) {
      activity.finish()
    }
  }

  @ReactMethod
  fun data(promise: Promise) {
    val activity = currentActivity
    // Wait, without blocking this thread, until the share activity is the current one
    if (activity !is RNLormeTecActivity) {
      // The listener removes itself on the first resume where the share activity is current, then
      // calls `data` again; that later call settles the promise.
      reactApplicationContext.addLifecycleEventListener(object : LifecycleEventListener {
        override fun onHostResume() {
          if (currentActivity is RNLormeTecActivity) {
            reactApplicationContext.removeLifecycleEventListener(this)
            data(promise)
          }
        }
        override fun onHostPause() {}
        override fun onHostDestroy() {}
      })
      return
    }
    // These two permissions are checked only below Android R; see `permissionsCheck`.
    permissionsCheck(activity,
      arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), promise)
  }
}
