package app.upload

import analytics.UploadAnalytics
import android.content.Context
import androidx.work.Data
import app.jobs.BackgroundJobManager
import app.jobs.FileHashJob
import app.jobs.UploadJob
import app.thumbnail.UploadUtil
import app.upload.cache.UploadCache
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import logging.Logger

/**
 * Base class for managing auto backup and manual backup/my cloud upload queues.
 */
abstract class UploadQueue(val context: Context) {
    private val maxHashJobs = 2
    private val maxUploadJobs = 4
    protected val database = UploadCache.getInstance(context)
    val taskRegistry = TaskRegistry()
    private val running = AtomicBoolean()
    /**
     * Auto backup hashes before uploading: PREPARING, then PENDING, HASHING, HASHED, UPLOADING. A
     * WAITING item moves straight to HASHED.
     */
    private val autoBackupTransitions = ConcurrentHashMap(mapOf(
        UploadItemStatus.PREPARING to UploadItemStatus.PENDING,
        UploadItemStatus.PENDING to UploadItemStatus.HASHING,
        UploadItemStatus.WAITING to UploadItemStatus.HASHED,
        UploadItemStatus.HASHING to UploadItemStatus.HASHED,
        UploadItemStatus.HASHED to UploadItemStatus.UPLOADING,
    ))
    /**
     * Manual uploads skip hashing, so PENDING goes directly to UPLOADING.
     */
    private val manualTransitions = ConcurrentHashMap(mapOf(
        UploadItemStatus.PREPARING to UploadItemStatus.PENDING,
        UploadItemStatus.PENDING to UploadItemStatus.UPLOADING
    ))
    /**
     * Maps device ID to task ID to the pair (status, priority). A task counts as queued while its
     * entry exists here, whether pending or active.
     */
    protected val jobsByDevice = ConcurrentHashMap<String, MutableMap<String, Pair<UploadItemStatus, JobPriority>>>()
    protected val mutex = Mutex()

    /**
     * Enqueues items into the database.
     *
     * @param isAutoBackup True if the task is for auto backup. Otherwise, it is for my cloud upload.
     * @param items Items to submit to the database.
     */
    protected fun submitItems(isAutoBackup: Boolean, items: List<UploadParams>) {
        database.enqueueUploads(isAutoBackup, items)
    }

    /**
     * Saves parameters to the database.
     *
     * @param params Parameters to apply to an item in the database.
     */
    protected fun saveParams(params: UploadParams) {
        database.updateUploadItem(params.taskId, params)
    }

    /**
     * Notification that a job has finished.
     *
     * @param params Parameters for the job.
     * @param success True if the job succeeded.
     * @param cancelled True if WorkManager cancelled the job.
     * @param isCancelAll True if the job(s) were cancelled (to cancel next job).
     * @param isCancelFolder True to cancel remaining item under the same folder.
     */
    protected abstract fun onJobFinished(
        params: UploadParams,
        success: Boolean,
        cancelled: Boolean,
        isCancelAll: Boolean,
        isCancelFolder: Boolean
    )

    fun isRunning(): Boolean {
        return running.get()
    }

    fun setRunning(isRunning: Boolean) {
        running.set(isRunning)
    }

    /**
     * Check the job queue to see if the given task ID is already queued (pending or active).
     *
     * @param deviceId Device ID to which the task is assigned.
     * @param taskId Task ID to check.
     * @return True if the specified task is in the queue.
     */
    protected fun isJobQueued(deviceId: String, taskId: String): Boolean {
        return jobsByDevice[deviceId]?.containsKey(taskId) == true
    }

    /**
     * Starts jobs associated with the auto backup/manual upload queue.
     *
     * @param deviceId Device ID that this queue is associated with.
     */
    @Synchronized
    open fun processQueue(deviceId: String) {
        // The running flag picks the pipeline: hash then upload when set, direct upload otherwise.
        // getJobsByStatus takes the non-reentrant mutex, so this must not be called while holding
        // it. One call at a time picks jobs and moves them on, so two callers (a scan and a job's
        // result) never start the same waiting job twice.
        if (isRunning()) {
            startHashJobs(deviceId)
            startUploadJobs(deviceId)
        } else {
            startPendingJobs(deviceId)
        }
    }

    /**
     * Removes a job from the queue.
     *
     * @param params Parameters to identify the job.
     * @param isAutoBackup True if the task is for auto backup. Otherwise, it is for my cloud upload.
     */
    open fun removeJob(params: UploadParams, isAutoBackup: Boolean) {
        UploadUtil.runBlockingOperation(mutex) {
            removeJobEntry(params)
        }
    }

    protected fun removeJobEntry(params: UploadParams) {
        jobsByDevice[params.deviceId]?.remove(params.taskId)
    }

    /**
     * Changes the status of a job.
     *
     * @param deviceId Device ID to which the item is associated.
     * @param params Parameters associated with the item.
     * @param currentStatus Item status.
     */
    protected fun transitionStatus(deviceId: String, params: UploadParams, currentStatus: UploadItemStatus) {
        // The table follows the running flag, not the item's own kind. A status with no entry is
        // logged and the job's status is left as it was.
        val transitions = if (isRunning()) autoBackupTransitions else manualTransitions
        transitions[currentStatus]?.let {
            updateStatus(deviceId, params.taskId, it)
        } ?: Logger.e("Unknown status mapping for status: $currentStatus")
    }

    /**
     * Saves the local file hash to the database.
     *
     * @param id Upload task ID.
     * @param hash Local file hash.
     */
    protected fun saveHash(id: String, hash: String) {
        database.setSha256Hash(id, hash)
    }

    /**
     * Adds a job to the queue.
     *
     * @param deviceId Device ID to which the task is assigned.
     * @param taskId Task ID.
     * @param priority Job priority.
     * @param isAutoBackup True if the task is for auto backup. Otherwise, it is for my cloud upload.
     * @return True if the item was added to the queue.
     */
    fun addToQueue(deviceId: String, taskId: String, priority: JobPriority, isAutoBackup: Boolean = false): Boolean {
        return UploadUtil.runBlockingOperation(mutex) {
            tryEnqueue(deviceId, taskId, priority, isAutoBackup)
        } as Boolean
    }

    protected fun tryEnqueue(deviceId: String, taskId: String, priority: JobPriority, isAutoBackup: Boolean): Boolean {
        // A task already present for the device is rejected, so the same task is never queued
        // twice.
        if (isJobQueued(deviceId, taskId)) {
            return false
        }

        addJobEntry(deviceId, taskId, priority, isAutoBackup)
        return true
    }

    private fun addJobEntry(deviceId: String, taskId: String, priority: JobPriority, isAutoBackup: Boolean) {
        // A device seen for the first time gets a new map, which is stored back below.
        val deviceJobs = jobsByDevice[deviceId] ?: ConcurrentHashMap()
        deviceJobs[taskId] = Pair(
            if (isAutoBackup) UploadItemStatus.PREPARING else UploadItemStatus.PENDING,
            priority
        )
        jobsByDevice[deviceId] = deviceJobs
    }

    private fun updateStatus(deviceId: String, taskId: String, status: UploadItemStatus) {
        jobsByDevice[deviceId]?.let {
            if (it.containsKey(taskId)) {
                // Only the status changes; the priority given at enqueue time is kept.
                val priority = it[taskId]!!.second
                it[taskId] = Pair(status, priority)
            }
        }
    }

    /**
     * Clears all queued jobs.
     *
     * @param isAutoBackup True if the task is for auto backup. Otherwise, it is for my cloud upload.
     * @param deviceId Device ID.
     */
    fun clearDevice(isAutoBackup: Boolean, deviceId: String) {
        UploadUtil.runBlockingOperation(mutex) {
            if (isAutoBackup) {
                // Auto backup work runs under one tag. Manual clearing also cancels the extension
                // tag.
                BackgroundJobManager.cancelJob(context, "AUTOBACKUP")
            } else {
                BackgroundJobManager.cancelJob(context, "MANUAL")
                BackgroundJobManager.cancelJob(context, "MY_CLOUD_EXTENSION")
            }

            val entries = jobsByDevice[deviceId]
            // Task IDs come from the database rows, so rows are read before removeUploadItems
            // deletes them. In-memory entries whose rows are missing stay queued.
            for (item in database.getUploadItems(isAutoBackup)) {
                val params = item.uploadParams
                if (params != null && entries != null) {
                    entries.remove(params.taskId)
                }
            }
            database.removeUploadItems(isAutoBackup)
            database.removeFileUploadLogs(isAutoBackup)
        }
    }

    /**
     * Returns the total number of queued jobs (pending and active).
     *
     * @param deviceId Device ID.
     */
    open fun getJobCount(deviceId: String): Int {
        // Counts every entry for the device regardless of status. An unknown device gives 0.
        return jobsByDevice[deviceId]?.size ?: 0
    }

    /**
     * Gets the status of a task from the queue.
     *
     * @param deviceId Device ID.
     * @param id ID to look up.
     */
    protected fun getJobStatus(deviceId: String, id: String): UploadItemStatus? {
        val jobs = jobsByDevice[deviceId]
        return if (jobs?.containsKey(id) == true) {
            jobs[id]?.first
        } else {
            null
        }
    }

    /**
     * Returns the first device with any queued job. ConcurrentHashMap iteration order is not
     * defined, so which device comes first is arbitrary.
     */
    protected val firstActiveDeviceId: String?
        get() {
            for (entry in jobsByDevice.entries) {
                if (entry.value.isNotEmpty()) {
                    return entry.key
                }
            }

            return null
        }

    private fun startPendingJobs(deviceId: String) {
        val activeJobs = countActiveJobs(deviceId, UploadItemStatus.UPLOADING)
        if (maxHashJobs - activeJobs >= 0) {
            val pendingJobs = getJobsByStatus(deviceId, UploadItemStatus.PENDING)
            // Once the limit is reached the difference is 0 and take(0) starts nothing.
            for ((key) in pendingJobs.entries.take(maxHashJobs - activeJobs)) {
                val params = database.getUploadItem(key)
                if (params != null) {
                    // With the running flag clear this moves PENDING to UPLOADING, so the same
                    // task is not picked again on the next pass.
                    transitionStatus(deviceId, params, UploadItemStatus.PENDING)
                    val job = UploadJob(params)
                    BackgroundJobManager.enqueueJobAndObserve(context, job) { data, cancelled ->
                        onUploadResult(data, params, cancelled)
                    }
                }
            }
        }
    }

    private fun onUploadResult(data: Data, params: UploadParams, cancelled: Boolean) {
        val success = data.getBoolean("success", false)
        if (success) {
            if (data.getBoolean("hasThumbnails", false)) {
                // A one-byte value is stored under SIZE_200_C. The result data carries only a
                // flag, not thumbnail bytes.
                params.setThumbnails(mapOf(ImageThumbnail.SIZE_200_C to byteArrayOf(1)))
            }

            // Throws if a successful result has no fileUploadId.
            params.fileUploadId = data.getString("fileUploadId")!!
            params.responseCode = data.getInt("responseCode", 0)
        }

        // Called on both success and failure, so the subclass always hears about the job's end.
        onJobFinished(
            params,
            success,
            cancelled,
            data.getBoolean("isCancelAll", false),
            data.getBoolean("isCancelFolder", false)
        )
    }

    private fun startUploadJobs(deviceId: String) {
        val activeJobs = countActiveJobs(deviceId, UploadItemStatus.UPLOADING)
        if (maxUploadJobs - activeJobs >= 0) {
            val hashedJobs = getJobsByStatus(deviceId, UploadItemStatus.HASHED)
            // For example, with 1 upload active and a limit of 4, at most 3 hashed jobs start.
            for ((key) in hashedJobs.entries.take(maxUploadJobs - activeJobs)) {
                val params = database.getUploadItem(key)
                if (params != null) {
                    transitionStatus(deviceId, params, UploadItemStatus.HASHED)
                    val job = UploadJob(params)
                    BackgroundJobManager.enqueueJobAndObserve(context, job) { data, cancelled ->
                        onUploadResult(data, params, cancelled)
                    }
                } else {
                    Logger.e("addUploadJobs: taskId $key doesn't exist")
                }
            }
        }
    }

    private fun startHashJobs(deviceId: String) {
        val activeJobs = countActiveJobs(deviceId, UploadItemStatus.HASHING)
        if (maxHashJobs - activeJobs >= 0) {
            val pendingJobs = getJobsByStatus(deviceId, UploadItemStatus.PENDING)
            for ((key) in pendingJobs.entries.take(maxHashJobs - activeJobs)) {
                val params = database.getUploadItem(key)
                if (params != null) {
                    // With the running flag set this moves PENDING to HASHING before the hash job
                    // is enqueued.
                    transitionStatus(deviceId, params, UploadItemStatus.PENDING)
                    val job = FileHashJob(params)
                    BackgroundJobManager.enqueueJobAndObserve(context, job) { data, cancelled ->
                        onHashResult(data, params, cancelled)
                    }
                } else {
                    Logger.e("addHashJobs: taskId $key doesn't exist")
                    onJobFinished(
                        UploadParams().apply {
                            this.deviceId = deviceId
                            taskId = key
                        },
                        false,
                        cancelled = false,
                        isCancelAll = false,
                        isCancelFolder = false
                    )
                }
            }
        }
    }

    private fun onHashResult(data: Data, params: UploadParams, cancelled: Boolean) {
        // On failure params.hash is left as it was and no analytics event is sent.
        val success = data.getBoolean("success", false)
        if (success) {
            params.hash = data.getString("hash")

            // track hashed event
            UploadAnalytics.track(
                context, params, UploadEvent(
                    data.getLong("started", 0),
                    UploadEvent.EventType.HASHED,
                    ""
                )
            )
        }

        onJobFinished(
            params,
            success,
            cancelled,
            isCancelAll = false,
            isCancelFolder = false
        )
    }

    private fun countActiveJobs(deviceId: String, status: UploadItemStatus): Int {
        val maxJobAllowed = if (status == UploadItemStatus.HASHING) maxHashJobs else maxUploadJobs
        val jobs = jobsByDevice[deviceId]
        var filteredJobs = jobs?.filter { it.value.first == status && it.value.second == JobPriority.MY_CLOUD_EXTENSION}
        if (!filteredJobs.isNullOrEmpty()) {
            if (filteredJobs.size < maxJobAllowed) {
                return maxJobAllowed
            }
        } else {
            filteredJobs = jobs?.filter { it.value.first == status }
        }

        return filteredJobs?.count() ?: 0
    }

    private fun getJobsByStatus(deviceId: String, status: UploadItemStatus): Map<String, Pair<UploadItemStatus, JobPriority>> {
        // Filtering runs under the same mutex as addToQueue, removeJob and clearDevice, so entries
        // are not added or removed while the map is read.
        return UploadUtil.runBlockingOperation(mutex) {
            // my cloud extension jobs are collected ahead of the others; the map keeps that order
            val activeJobs: MutableMap<String, Pair<UploadItemStatus, JobPriority>> = LinkedHashMap()
            val jobs = jobsByDevice[deviceId]
            jobs?.let {
                val filteredJobs = it.filter { item -> item.value.first == status && item.value.second == JobPriority.MY_CLOUD_EXTENSION }
                if (filteredJobs.isNotEmpty()) {
                    activeJobs.putAll(filteredJobs)
                }
                val jobs = it.filter { item -> item.value.first == status && item.value.second != JobPriority.MY_CLOUD_EXTENSION }
                if (jobs.isNotEmpty()) {
                    activeJobs.putAll(jobs)
                }
            }

            activeJobs
        } as Map<String, Pair<UploadItemStatus, JobPriority>>
    }
}
