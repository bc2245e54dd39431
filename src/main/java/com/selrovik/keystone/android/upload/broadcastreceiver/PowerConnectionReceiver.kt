/*
 * Starts a background scan of camera items when the device is plugged into power. onReceive
 * returns at once if AccountHelper reports backup as disabled, ignores every action except
 * ACTION_POWER_CONNECTED, and continues only when CameraHelper.isCameraAvailable is true. It then
 * calls CameraHelper.initialize and CameraBackupScanner.checkCameraItems, in that order, and logs
 * any exception.
 */
package com.selrovik.keystone.android.upload.broadcastreceiver

import camera.CameraHelper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.thumbnail.CameraBackupScanner
import com.selrovik.keystone.android.upload.model.AccountHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger

internal class PowerConnectionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {

    if (!AccountHelper.getEnableBackup(context)) {
      return
    }

    intent.action?.let {
      if (it == Intent.ACTION_POWER_CONNECTED) {
        if (CameraHelper.isCameraAvailable(context)) {
          // A new IO-dispatcher scope is created on each broadcast, so onReceive returns without
          // waiting for the scan to finish.
          CoroutineScope(Dispatchers.IO).launch {
            try {
              CameraHelper.initialize(context)
              CameraBackupScanner.checkCameraItems(context)
            } catch (e: Exception) {
              Logger.e("getCameraItems failed: %s", e.message)
            }
          }
        }
      }
    }
  }
}
