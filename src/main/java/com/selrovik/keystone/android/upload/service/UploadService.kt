/*
 * Runs the upload work as a WorkManager remote worker service that can be promoted to a foreground
 * service. A START_AUTOBACKUP intent shows the foreground notification, and both destruction and a
 * foreground-service timeout remove it and cancel the notification.
 */
package com.selrovik.keystone.android.upload.service

import android.app.Service
import android.content.Intent
import androidx.work.multiprocess.RemoteWorkerService
import app.notification.NotificationHelper
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import app.config.AppDataProvider
import logging.Logger

/**
 * Upload foreground service.
 */
class UploadService : RemoteWorkerService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        NotificationHelper.cancelNotification(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only START_AUTOBACKUP goes foreground; other actions and a null intent fall straight
        // through to the base class.
        if (intent?.action == AutoBackupServiceExtra.START_AUTOBACKUP.toString()) {
            try {
                NotificationHelper.startForegroundNotification(this, AppDataProvider.getAppData())
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("Failed to start Upload FS %s", e.message)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Logger.d("Timeout Upload FS")
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        NotificationHelper.cancelNotification(this)
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId)
        super.onTimeout(startId, fgsType)
    }
}
