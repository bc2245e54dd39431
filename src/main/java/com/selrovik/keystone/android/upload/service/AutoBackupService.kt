/*
 * Runs auto backup as a started, unbound service. The extras on each start intent decide what it
 * does. On Oreo and newer, every start command first puts the service in the foreground. The
 * extras then choose one of three paths: stop jobs, stop the service, or update device state,
 * reset routes and restart. Both restarting and destroying go through startScan. startScan queues
 * a SCAN job on the JobManager from JobManagerProvider and then drops foreground status.
 * BackupManager and RouteManager are looked up by context on each call rather than held in fields.
 */
package com.selrovik.keystone.android.upload.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.birbit.android.jobqueue.CancelResult
import com.selrovik.keystone.android.upload.analytics.Analytics
import com.selrovik.keystone.android.upload.broadcastreceiver.AutoBackupRestartBroadcastReceiver
import com.selrovik.keystone.android.upload.job.JobManagerProvider
import com.selrovik.keystone.android.upload.model.BackupSettings
import com.selrovik.keystone.android.upload.upload.connection.RouteManager
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import lib.backup.upload.client.base.service.ForegroundHelper
import lib.backup.upload.client.base.manager.BackupManager
import lib.backup.upload.client.base.NotificationFactory

class AutoBackupService : Service() {

    private fun stopJobs() {
        BackupManager[this].stopBackup()
    }

    private fun isOreoOrNewer(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Does nothing while backup is disabled in settings. With doRestart the jobs are stopped from
     * the scan's cancel callback; otherwise they are stopped right away.
     */
    private fun restartAutoBackup(doRestart: Boolean) {
        if (BackupSettings.isEnabled(this)) {
            if (doRestart) {
                startScan(object : CancelResult.AsyncCancelCallback {
                    override fun onCancelled(cancelResult: CancelResult) {
                        stopJobs()
                    }
                })
            } else {
                stopJobs()
            }
        }
    }

    /**
     * Records the current device id and clears isScanning before the SCAN job is queued. The
     * callback goes with the job and runs when that job is cancelled. Foreground status ends once
     * the job has been added.
     */
    private fun startScan(completeCallback: CancelResult.AsyncCancelCallback) {
        BackupManager[this].also { backupManager ->
            backupManager.deviceId = BackupSettings.deviceId(applicationContext)
            backupManager.isScanning = false
            JobManagerProvider.instance.get(this).addJob("SCAN", completeCallback)
        }
        ForegroundHelper.stop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        val backupManager = BackupManager[applicationContext]
        // Pending uploads for the current device are counted only so that analytics can be told
        // when at least one remains.
        val autoBackupCount = backupManager.countPending(BackupSettings.deviceId(applicationContext))
        if (autoBackupCount > 0) {
            Analytics.reportPendingUploads()
        }
        // Destroying the service still queues a new scan; if that scan is cancelled, the callback
        // cancels the backup manager's jobs.
        startScan(object : CancelResult.AsyncCancelCallback {

            override fun onCancelled(cancelResult: CancelResult) {
                BackupManager[applicationContext].cancelJobs()
            }
        })
        // The foreground state is only entered on Oreo and newer, so it is only removed there.
        if (isOreoOrNewer()) {
            stopForeground(true)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        h.a.a.a("onStartCommand ")
        val backupManager = BackupManager[this]
        if (isOreoOrNewer()) {
            ForegroundHelper.start(this, NotificationFactory.buildNotification())
        }
        // A null intent, as sent when the system recreates a sticky service, skips all extra
        // handling. On Oreo and newer the service stays in the foreground.
        if (intent != null) {
            // Extras are checked in priority order: GET_CAMERA_ITEMS wins over STOP_AUTOBACKUP,
            // and an intent carrying RESTORE_AUTOBACKUP does nothing beyond the foreground start.
            if (intent.hasExtra(AutoBackupServiceExtra.GET_CAMERA_ITEMS.name)) {
                stopJobs()
            } else if (intent.hasExtra(AutoBackupServiceExtra.STOP_AUTOBACKUP.name)) {
                stopSelf()
            } else if (!intent.hasExtra(AutoBackupServiceExtra.RESTORE_AUTOBACKUP.name)) {
                val doRestart = intent.hasExtra(AutoBackupServiceExtra.RESTART_AUTOBACKUP.name)
                // Device state is reset only when both CANCEL_UPLOADS and CURRENT_DEVICE_ID are
                // present. The id extra must be a non-null string or the !! throws.
                if (intent.hasExtra(AutoBackupServiceExtra.CANCEL_UPLOADS.name)) {
                    if (intent.hasExtra(AutoBackupServiceExtra.CURRENT_DEVICE_ID.name)) {
                        val deviceId = intent.getStringExtra(AutoBackupServiceExtra.CURRENT_DEVICE_ID.name)!!
                        backupManager.deviceId = deviceId
                        backupManager.isUploading = false
                        backupManager.setPaused(false)
                    }
                }
                if (intent.hasExtra(AutoBackupServiceExtra.RESET_ROUTES.name)) {
                    RouteManager.get(this).reset(true, true)
                }
                restartAutoBackup(doRestart)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent on that restart.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only driven through start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Before Oreo, removing the app's task sends a broadcast to
        // AutoBackupRestartBroadcastReceiver; on newer versions nothing is sent here.
        if (!isOreoOrNewer()) {
            sendBroadcast(Intent(applicationContext, AutoBackupRestartBroadcastReceiver::class.java))
        }
        super.onTaskRemoved(rootIntent)
    }
}
