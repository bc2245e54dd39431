/*
 * Manages camera auto backup on top of UploadQueue. Intents from startAutobackup are routed by
 * processIntent into scans, stops or state resets. uploadPendingItems runs the device scan and
 * fills the queue. onJobFinished moves each job from hashing to uploading to finished, checking
 * hashes against the remote folder data and the keys already seen in this session. Shared flags,
 * counters and remote folder maps are read by getStatus and by progress events sent to the bridge.
 * Once the queue for the device is empty and not paused, the session data is cleared.
 */
package app.upload

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.service.UploadService
import com.selrovik.keystone.android.upload.upload.connection.ConnectionSettings
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import app.route.KeyListCallback
import app.route.UploadRouteManager
import app.thumbnail.CameraBackupScanner
import app.thumbnail.Pair2
import app.thumbnail.UploadUtil
import app.upload.bridge.BackupProgressEmitter
import app.errors.CodedException
import app.errors.ScanFailedException
import analytics.ScanMetrics
import analytics.UploadAnalytics
import app.jobs.BackgroundJobManager
import app.jobs.ScanJob
import camera.CameraHelper
import logging.Logger
import io.objectbox.exception.DbException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

/**
 * The constructor is private. Instances come through the companion object, and construction
 * registers a connection listener.
 */
class AutoBackupUploadManager private constructor(context: Context) : UploadQueue(context) {

    /**
     * These flags are read from bridge calls, scan jobs and finish callbacks on different threads,
     * so each is atomic and its setter is also synchronized.
     */
    private val deviceFull = AtomicBoolean()
    private val scanning = AtomicBoolean()
    private val paused = AtomicBoolean()
    private val accessDenied = AtomicBoolean()
    private val rootNotFound = AtomicBoolean()
    /**
     * The key sent with the most recent progress event. getStatus reports it only when it is
     * non-empty.
     */
    private var thumbnailKey: String? = null
    var hashSupported = false
    private var remoteItems: List<String>? = null
    private var remoteFolderId: String = ""
    private var uploadedCount: Int = 0
    private var totalCount: Int = 0
    private var pendingCount: Int = 0
    /**
     * Maps each device id to its folder id. It is a concurrent map because putDeviceFolder and
     * getFolderIdByDevice can run from different threads.
     */
    private val folderIdByDevice = ConcurrentHashMap<String, String>()
    /**
     * Passed to the database as the age limit when old upload items are pruned.
     */
    private val skipWindowSeconds = 7776000L
    /**
     * Keys are file hashes for hasRemoteKey. The list stored under the empty-string key holds file
     * names for isInDefaultFolder.
     */
    private var remoteFolders: Map<String, List<String>>? = null
    /**
     * Maps a file name to the hash used for it when the file is found in the default remote
     * folder.
     */
    private var remoteNameMap: Map<String, String>? = null
    /**
     * One permit, so the finish handling in onJobFinished runs for one job at a time.
     */
    private val finishSemaphore = Semaphore(1)

    // File keys already seen during the current auto backup scan.
    private var seenFileIds = HashSet<String>()

    init {
        // Auto backup items are hashed before they upload.
        setRunning(true)
        initConnectionListener()
    }

    /**
     * The companion passes the private constructor to LazyValue, so callers obtain the manager
     * through the companion.
     */
    companion object : LazyValue<AutoBackupUploadManager, Context>(::AutoBackupUploadManager)

    /**
     * Starts the UploadService in the foreground with the start auto backup action.
     */
    private fun startUploadService() {
        val intent = Intent(context, UploadService::class.java)
        intent.action = AutoBackupServiceExtra.START_AUTOBACKUP.toString()
        /**
         * On S and above, the start is posted to the main looper and wrapped in a catch, so a
         * refused foreground start is logged rather than thrown to the caller.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Started from the main thread, failures are only logged
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                startServiceSafely(this, intent)
            }
        } else {
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Starts the UploadService in the foreground and logs any failure.
     */
    private fun startServiceSafely(
        uploadFileManager: AutoBackupUploadManager,
        intent: Intent
    ) {
        try {
            ContextCompat.startForegroundService(uploadFileManager.context, intent)
        } catch (se: Exception) {
            se.printStackTrace()
            Logger.e("Failed to start Upload FS %s", se.message)
        }
    }

    /**
     * Marks a file as seen within the current scan session.
     * @param fileId The unique key for the file.
     * @return true if the file was already seen, false otherwise.
     */
    private fun markIfNew(fileId: String): Boolean {
        // Runs the check under the shared mutex so that concurrent finish callbacks cannot both
        // treat the same key as new.
        return UploadUtil.runBlockingOperation(mutex) { markIfNewLocked(fileId) } as Boolean
    }

    /**
     * Checks and inserts in one step. A second call with the same key returns true, and
     * onJobFinished then finishes that job without uploading it.
     */
    private fun markIfNewLocked(fileId: String): Boolean {
        if (seenFileIds.contains(fileId)) {
            return true
        }
        seenFileIds.add(fileId)
        return false
    }

    private fun isInDefaultFolder(fileName: String): Boolean {
        // With no remote folder data, a file is never treated as already present.
        val folders = remoteFolders ?: return false
        if (folders.isEmpty()) {
            return false
        }
        return folders[""]?.contains(fileName) ?: false
    }

    /**
     * A file counts as already backed up when its hash is a key of the remote folder map.
     */
    private fun hasRemoteKey(fileId: String): Boolean {
        val folders = remoteFolders ?: return false
        if (folders.isEmpty()) {
            return false
        }
        return folders.containsKey(fileId)
    }

    private fun isPaused() = paused.get()

    /**
     * Processes an intent to determine which manager method to call.
     */
    private fun processIntent(
        intent: Intent,
        uploadFileManager: AutoBackupUploadManager
    ) {
        // The extras are checked in a fixed order. A stop wins over everything else, and a camera
        // items request only starts a scan. An intent carrying RESTORE_AUTOBACKUP passes every
        // branch and does nothing here.
        if (intent.hasExtra("STOP_AUTOBACKUP")) {
            stopAndRestartScan()
            // Blocks this worker until the stop request has been handed to the system.
            runBlocking(Dispatchers.IO) {
                context.stopService(Intent(context, UploadService::class.java))
            }
            return
        }

        if (intent.hasExtra("GET_CAMERA_ITEMS")) {
            startScan()
            return
        }

        if (!intent.hasExtra("RESTORE_AUTOBACKUP")) {
            if (intent.hasExtra("CANCEL_UPLOADS") && intent.hasExtra(
                    "CURRENT_DEVICE_ID"
                )
            ) {
                // Both extras were checked above, so the non-null assertion holds. The device's
                // jobs and seen keys are dropped and both error flags are cleared.
                val currentDeviceId =
                    intent.getStringExtra("CURRENT_DEVICE_ID")!!
                uploadFileManager.resetAutobackupState(currentDeviceId)
                uploadFileManager.setAccessDenied(false)
                uploadFileManager.setRootNotFound(false)
            }

            if (intent.hasExtra("RESET_ROUTES"))
                UploadRouteManager.getInstance(context)
                    .resetSettingsFor(true, true)

            // Runs for every intent without the earlier extras. A missing RESTART_AUTOBACKUP extra
            // still starts a normal scan.
            val hasRestart = intent.hasExtra("RESTART_AUTOBACKUP")
            handleRestartFlag(hasRestart)
        }
    }

    private fun resetSeenFiles() {
        UploadUtil.runBlockingOperation(mutex) {
            // Replaces the set under the mutex instead of clearing it, so readers holding the lock
            // never see a half-cleared set.
            seenFileIds = HashSet()
            null
        }
    }

    private fun resetCount() {
        uploadedCount = 0
    }

    @Synchronized
    private fun setPaused(b: Boolean) {
        paused.set(b)
    }

    private fun initConnectionListener() {
        val factory = UploadRouteManager.getInstance(context)
        val connectionSettings = factory.settingsFor(true)
        // Only changes to the CLOUD_CONNECTED key trigger a progress event, and that event carries
        // the offline state.
        connectionSettings.addListener(KeyListCallback(arrayOf("CLOUD_CONNECTED")) {
            onConnectionChanged(
                this, connectionSettings
            )
        })
    }

    private fun onConnectionChanged(
        uploadFileManager: AutoBackupUploadManager,
        connectionSettings: ConnectionSettings
    ) {
        // Resends the current counts so the bridge can refresh its display. The last argument is
        // true when the cloud is not connected.
        BackupProgressEmitter.sendBackupProgress(
            uploadFileManager.context,
            null,
            uploadFileManager.getJobCount(uploadFileManager.getDeviceIdentifier()),
            uploadFileManager.uploadedCount,
            uploadFileManager.totalCount,
            false,
            false,
            false,
            uploadFileManager.isPaused(),
            false,
            false,
            true,
            !connectionSettings.cloudConnectedFlag
        )
    }

    fun startAutobackup(intent: Intent = Intent()) {
        if (intent.hasExtra("START_AUTOBACKUP")) {
            startUploadService()
        }
        // Intent handling runs off the calling thread because some branches block on the mutex or
        // on the service stop.
        CoroutineScope(Dispatchers.Default).launch {
            processIntent(intent, this@AutoBackupUploadManager)
        }
    }

    private fun handleRestartFlag(restart: Boolean) {
        if (!AccountHelper.getEnableBackup(context)) return
        // A restart first clears state and cancels the running scan job, and only starts a new
        // scan in the cancel callback. Without a restart, a scan is queued directly.
        if (restart) prepareScan(context) { startScanAction(this) } else startScan()
    }

    private fun resetAutobackupState(deviceId: String) {
        // Cancels the job and drops the device's queue before touching the database, so no
        // finishing job re-adds items being removed.
        BackgroundJobManager.cancelJob(context, "AUTOBACKUP")
        jobsByDevice.remove(deviceId)
        resetSeenFiles()
        // Database errors are swallowed so that a reset from an intent or a restart still goes on
        // to cancel and rescan.
        try {
            pruneOldUploadItems()
            database.removeUploadItems(true)
            database.removeFileUploadLogs(true)
        } catch (_: DbException) {
            // Database errors are ignored here
        }
    }

    private fun startScanAction(
        uploadFileManager: AutoBackupUploadManager
    ): Unit {
        uploadFileManager.startScan()
    }

    private fun pruneOldUploadItems() {
        // skipWindowSeconds is passed as the pruning window.
        database.removeUploadItemsOlderThan(true, skipWindowSeconds)
    }

    private fun startScan() {
        // A scan already in progress is not queued twice.
        if (!isScanning()) {
            Logger.d("AutoBackup addScannerJob()")
            val job = ScanJob()
            BackgroundJobManager.enqueueJob(context, job)
            CameraHelper.markStart(context)
        }
    }

    private fun flushDatabase() {
        try {
            database.clearFailedItems()
        } catch (_: DbException) {
            // Database errors are ignored here
        }
    }

    private fun stopAndRestartScan() {
        prepareScan(context) { flushDbAction(this) }
    }

    /**
     * Processes a finished upload.
     */
    private fun handleUploadFinished(
        params: UploadParams,
        success: Boolean
    ) {
        val deviceId = params.deviceId
        val filename = params.taskId
        Logger.d("Upload finished for task: $filename")
        // The stored upload item is removed even when the job is no longer queued. Progress and
        // completion only follow for a queued job.
        database.removeUploadItem(filename)
        if (isJobQueued(deviceId, filename)) {
            super.removeJob(params, true)
            setAccessDenied(false)
            setRootNotFound(false)
            val count = getJobCount(deviceId)
            val key =
                if (success) "ABThumbnailKey" else if (!params.thumbnails.isNullOrEmpty()) params.hash else ""
            thumbnailKey = key
            BackupProgressEmitter.sendBackupProgress(
                context,
                key,
                count,
                uploadedCount,
                totalCount,
                false,
                false,
                false,
                isPaused(),
                false,
                false
            )

            // The session ends only when the last job for the device finishes while not paused.
            // This clears the session id, the counters and the seen keys, and prunes old items.
            if (count == 0 && !isPaused()) {
                thumbnailKey = ""
                UploadAnalytics.sendCompletionEvent(context, params)
                clearRemoteFolderId()
                UploadAnalytics.endSession(params)
                CameraHelper.finish(context)
                resetCount()
                resetSeenFiles()
                pruneOldUploadItems()
                UploadAnalytics.logToSumo(
                    context,
                    "ANDROID_A: ${SumoLogicMessage.AUTO_BACKUP_COMPLETE}",
                    "Auto Backup completed",
                    params
                )
            }
        }
    }

    private fun prepareScan(context: Context, action: () -> Unit) {
        // Resets state for the current device and clears the scanning flag before cancelling the
        // scan job. The action then runs from the cancel callback.
        resetAutobackupState(AccountHelper.getAutoBackupDeviceId(context))
        setScanning(false)
        BackgroundJobManager.cancelJobWithCallback(context, "SCAN", action)
    }

    private fun flushDbAction(
        uploadFileManager: AutoBackupUploadManager
    ): Unit {
        uploadFileManager.flushDatabase()
    }

    private fun getDeviceIdentifier() = AccountHelper.getAutoBackupDeviceId(context)

    /**
     * The session id is created lazily. The stored value is reused if present. Otherwise a random
     * UUID is generated and persisted, so it stays stable until clearRemoteFolderId clears both
     * copies.
     */
    fun getRemoteFolderId(): String {
        if (remoteFolderId.isEmpty()) {
            remoteFolderId = AccountHelper.getAutoBackupSessionId(context)
            if (remoteFolderId.isEmpty()) {
                remoteFolderId = java.util.UUID.randomUUID().toString()
                AccountHelper.setAutoBackupSessionId(remoteFolderId, context)
            }
        }
        return remoteFolderId
    }

    /**
     * Looks up the stored hashes for the given keys.
     */
    fun getStoredHashes(keys: List<String>): Map<String?, String?>? = database.getHashesByIds(keys)

    fun getTotalImageCount() = totalCount

    fun isAccessDenied() = accessDenied.get()

    fun isDeviceFull() = deviceFull.get()

    override fun onJobFinished(
        params: UploadParams,
        success: Boolean,
        cancelled: Boolean,
        isCancelAll: Boolean,
        isCancelFolder: Boolean
    ) {
        // Status handling runs on the default dispatcher under the semaphore. Queue processing is
        // then resumed on the main thread, and only when backup is enabled.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                finishSemaphore.acquire()
                val deviceId = params.deviceId
                val taskId = params.taskId
                val status = getJobStatus(deviceId, taskId)
                // Status transitions: success while HASHING either skips or queues the file;
                // success from UPLOADING or with no status finishes, and isDuplicate becomes the
                // success flag. cancelled moves HASHING to PENDING and UPLOADING to HASHED.
                // A failure finishes PENDING as a success and HASHING as a failure.
                if (success) {
                    // A non-null status other than UPLOADING means the job has only finished its
                    // hashing stage.
                    if (status != null && status != UploadItemStatus.UPLOADING) {
                        if (status == UploadItemStatus.HASHING) {
                            // A hashing job is expected to carry its hash. The hash is saved under
                            // the task id before checking for duplicates.
                            val fileKey = params.hash!!
                            saveHash(taskId, fileKey)
                            // Files already in the remote folder, or whose hash was already seen
                            // this session, finish as successful without uploading.
                            if (hasRemoteKey(fileKey) || markIfNew(fileKey)) {
                                handleUploadFinished(params, true)
                            } else {
                                val fileName = params.name
                                if (isInDefaultFolder(fileName)) {
                                    // A file found by name in the default folder takes the remote
                                    // hash from the name map and is flagged for a hash upgrade
                                    // before its params are saved.
                                    params.setHash(remoteNameMap!![fileName]!!)
                                    params.setNeedHashUpgrade(true)
                                }
                                saveParams(params)
                                transitionStatus(deviceId, params, status)
                            }
                        } else {
                            transitionStatus(deviceId, params, status)
                        }
                    } else {
                        // An UPLOADING or unknown status means the upload itself ended. It counts
                        // as a success only if a file upload id was assigned.
                        handleUploadFinished(params, params.fileUploadId.isNotEmpty())
                    }
                } else if (cancelled) {
                    // A cancelled job steps back one stage so it can resume later. Other statuses
                    // are left unchanged.
                    when (status) {
                        UploadItemStatus.HASHING -> transitionStatus(deviceId, params, UploadItemStatus.PENDING)
                        UploadItemStatus.UPLOADING -> transitionStatus(deviceId, params, UploadItemStatus.HASHED)
                        else -> {}
                    }
                } else if (status == UploadItemStatus.PENDING) {
                    handleUploadFinished(params, true)
                } else if (status == UploadItemStatus.HASHING) {
                    handleUploadFinished(params, false)
                }
                finishSemaphore.release()
            }
            withContext(Dispatchers.Main) {
                if (AccountHelper.getEnableBackup(context)) {
                    processQueue(getDeviceIdentifier())
                }
            }
        }
    }

    /**
     * Reads a per-file flag from the database by file id.
     */
    fun isFileUploaded(fileId: String): Boolean = database.isFailed(fileId)

    fun isRootNotFound() = rootNotFound.get()

    fun isScanning() = scanning.get()

    fun retryUpload(params: UploadParams) {
        super.removeJob(params, true)
        // Clears hash, cursor, thumbnails and transfer progress so the retry starts again from
        // hashing at auto backup priority.
        params.setNeedHashUpgrade(false).setCursor(0L).setHash("").setResponseCode(0)
            .setRetryCount(0).setThumbnails(null).setTransferredSize(0L)
        addToQueue(
            deviceId = params.deviceId,
            taskId = params.taskId,
            priority = JobPriority.AUTOBACKUP
        )
    }

    fun clearRemoteFolderId() {
        remoteFolderId = ""
        AccountHelper.setAutoBackupSessionId("", context)
    }

    @Throws(IOException::class, JSONException::class, CodedException::class, ScanFailedException::class)
    fun uploadPendingItems() {
        val deviceId = getDeviceIdentifier()
        // Returns at once when backup is disabled, a scan is running, or no device id is stored.
        if (!AccountHelper.getEnableBackup(context) || isScanning()) return
        if (deviceId.isEmpty()) return

        ScanMetrics.startScan()
        setDeviceFull(false)
        setScanning(true)
        setPaused(false)
        // The job count is read before the scan. An analytics session is therefore started only
        // when the queue was empty beforehand, not on rescans while jobs remain.
        val jobCount = getJobCount(deviceId)
        try {
        // A null scan result skips the session and queue steps. The finally block still clears the
        // scanning flag, including when the scan throws.
        CameraBackupScanner.runBackupForDevice(context, deviceId, this)?.let { result ->
            val (images, videos, pending, total, type) = result
            // The scan result is destructured as images, videos, pending, total and type. The
            // total feeds progress and getStatus.
            this.totalCount = total

            if (jobCount == 0) {
                val params = LocalyticsParams().apply {
                    totalCount = pending
                    imagesCount = images
                    videosCount = videos
                    deviceType = type.deviceType
                    correlationId = this@AutoBackupUploadManager.getRemoteFolderId()
                    startTime = System.currentTimeMillis()
                }
                UploadAnalytics.startSession(params)
            }
            CameraHelper.markStart(context)
            ScanMetrics.endScan(context)
            setScanning(false)
            processQueue(getDeviceIdentifier())
        }
        } finally {
            setScanning(false)
        }
    }

    fun updateItemsList(itemsList: Map<String, Pair2<Long, Long>>) {
        database.saveDateSizes(itemsList)
    }

    @Synchronized
    fun setAccessDenied(denied: Boolean) {
        accessDenied.set(denied)
        // Clearing the flag also resets the stored notification time for this condition.
        if (!denied) AccountHelper.setStoppedNotificationTime(0L, context)
    }

    fun putDeviceFolder(deviceId: String, folderId: String) {
        folderIdByDevice[deviceId] = folderId
    }

    fun setRemoteItems(items: MutableList<String>?) {
        // Sorts the caller's list in place and keeps that same list. A null argument throws.
        items!!.sort()
        remoteItems = items
    }

    @Synchronized
    fun setDeviceFull(full: Boolean) {
        deviceFull.set(full)
    }

    fun setPendingCount(count: Int) {
        pendingCount = count
    }

    fun pauseUploads() = setPaused(true)

    fun setRemoteFolders(folders: Map<String, List<String>>?) {
        // Written under the mutex that guards the reads in onJobFinished during hashing.
        UploadUtil.runBlockingOperation(mutex) {
            remoteFolders = folders
            null
        }
    }

    fun setRemoteNameMap(remoteNameMap: Map<String, String>) {
        UploadUtil.runBlockingOperation(mutex) {
            this.remoteNameMap = remoteNameMap
            null
        }
    }

    @Synchronized
    fun setRootNotFound(notFound: Boolean) {
        rootNotFound.set(notFound)
        // Clearing the flag resets the matching notification time to zero.
        if (!notFound) AccountHelper.setNotFoundNotificationTime(0L, context)
    }

    fun queueItems(items: List<UploadParams>) {
        // Hands the items to UploadQueue marked as auto backup.
        super.submitItems(isAutoBackup = true, items = items)
    }

    @Synchronized
    fun setScanning(scan: Boolean) {
        scanning.set(scan)
    }

    /**
     * Increments the uploaded count and records the file in the database.
     */
    fun recordUploadedFile(fileId: String) {
        // Adds to the counter that onConnectionChanged, handleUploadFinished and getStatus report.
        // The counter is reset when a session completes.
        ++uploadedCount
        database.addFailedItem(fileId)
    }

    fun getFolderIdByDevice() = folderIdByDevice

    fun getRemoteItems() = remoteItems

    fun getStoredDate(key: String): Long? = database.getDateSize(key)?.first

    fun getUploadedCount() = uploadedCount

    fun getStoredSize(key: String): Long? = database.getDateSize(key)?.second

    fun getPendingCount() = pendingCount

    fun getThumbnailKey() = thumbnailKey

    fun getStatus(context: Context, promise: Promise) {
        val jobCount: Int = getJobCount(getDeviceIdentifier())
        val batteryInfo = UploadUtil.getBatteryStatus(context)
        val isCharging = batteryInfo.first
        val batteryLevel = batteryInfo.second
        // Low power needs both conditions. A device that is charging is never low power, whatever
        // its level.
        val isLowPower: Boolean = !isCharging && batteryLevel < BatteryLevel.CRITICAL.level

        val factory = UploadRouteManager.getInstance(context)
        val connectionSettings = factory.settingsFor(true)

        val writableMap = WritableNativeMap()
        writableMap.putBoolean(
            "isDeviceConnected",
            connectionSettings.localSsid.isNotEmpty()
        )
        writableMap.putBoolean("isDeviceOffline", !connectionSettings.cloudConnectedFlag)
        // Adds uploaded and queued jobs. For example, 3 uploaded with 5 still queued reports 8.
        writableMap.putInt("ImagesLeft", uploadedCount + jobCount)
        // While paused, the total is reported as zero.
        writableMap.putInt("ImagesTotal", if (isPaused()) 0 else totalCount)
        writableMap.putBoolean("isCompleted", jobCount == 0)
        writableMap.putBoolean("isScanning", isScanning())
        writableMap.putBoolean("isLowPowerMode", isLowPower)
        writableMap.putBoolean("IsPaused", isPaused())
        writableMap.putBoolean("isAccessDenied", isAccessDenied())
        writableMap.putBoolean("isRootNotFound", isRootNotFound())
        // isDeviceFull is written only when true, and ThumbnailFileId only when a non-empty key
        // exists. The bridge side sees the key as absent otherwise.
        if (isDeviceFull()) writableMap.putBoolean("isDeviceFull", true)
        if (thumbnailKey != null && thumbnailKey?.isNotEmpty() == true) writableMap.putString(
            "ThumbnailFileId",
            thumbnailKey
        )

        promise.resolve(writableMap)
    }
}
