/*
 * Keeps upload state in an ObjectBox store: queued upload items split by an auto-backup flag,
 * per-upload analytics logs, file-id to SHA-256 hashes with their reverse links, cached date/size
 * pairs, and sets of failed file ids and renamed file groups. Every box is taken from the one
 * store opened in the init block. Batch writes run inside store transactions and hand the cache
 * itself to private put helpers. Unique-constraint violations are caught in most write paths, so a
 * duplicate insert is logged or skipped rather than thrown.
 */
package app.upload.cache

import android.content.Context
import app.db.StoreModel
import logging.Logger
import app.thumbnail.Pair2
import app.upload.LazyValue
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMapInfo
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.analytics.UploadLog
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.DateSizeMap
import com.selrovik.keystone.android.upload.model.DateSizeMapInfo
import com.selrovik.keystone.android.upload.model.FailedItemMap
import com.selrovik.keystone.android.upload.model.FailedItemMapInfo
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMap
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMapInfo
import com.selrovik.keystone.android.upload.model.FileHash
import com.selrovik.keystone.android.upload.model.FileHashInfo
import com.selrovik.keystone.android.upload.model.HashFile
import com.selrovik.keystone.android.upload.model.HashFileId
import com.selrovik.keystone.android.upload.model.HashFileInfo
import com.selrovik.keystone.android.upload.model.UploadItemMap
import com.selrovik.keystone.android.upload.model.UploadItemMapInfo
import com.selrovik.keystone.android.upload.model.UploadParams
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.exception.DbException
import io.objectbox.exception.UniqueViolationException

class UploadCache private constructor(private var appContext: Context) {
    private val store: BoxStore
    private val fileHashBox: Box<FileHash>
    private val hashFileBox: Box<HashFile>
    private val dateSizeBox: Box<DateSizeMap>
    private val uploadItemBox: Box<UploadItemMap>
    private val failedItemBox: Box<FailedItemMap>
    private val fileGroupRenamedBox: Box<FileGroupRenamedMap>
    private val fileUploadLogBox: Box<FileUploadLogMap>

    /**
     * The constructor is private, so instances come only from this companion, a LazyValue built
     * around the constructor reference and given a Context.
     */
    companion object : LazyValue<UploadCache, Context>(::UploadCache)

    /**
     * The store must be opened first because each box is taken from it; a failed open is handled
     * inside openStore.
     */
    init {
        store = openStore()
        fileHashBox = store.boxFor(FileHash::class.java)
        hashFileBox = store.boxFor(HashFile::class.java)
        dateSizeBox = store.boxFor(DateSizeMap::class.java)
        uploadItemBox = store.boxFor(UploadItemMap::class.java)
        failedItemBox = store.boxFor(FailedItemMap::class.java)
        fileGroupRenamedBox = store.boxFor(FileGroupRenamedMap::class.java)
        fileUploadLogBox = store.boxFor(FileUploadLogMap::class.java)
    }

    /**
     * Removes every upload item whose task id matches, ignoring case, not only the first; an
     * unknown id removes nothing.
     */
    fun removeUploadItem(taskId: String) {
        uploadItemBox
            .query()
            .equalTo(UploadItemMapInfo.taskIdProperty, taskId)
            .build()
            .remove()
    }

    /**
     * All logs are put in one transaction, so if a put throws, none of the list is stored.
     */
    fun saveFileUploadLogs(items: List<FileUploadLogMap>) {
        store.runInTx {
            putLogs(this, items)
        }
    }

    /**
     * Replaces the whole date/size table with itemsList in one transaction; see putDateSizes.
     */
    fun saveDateSizes(itemsList: Map<String, Pair2<Long, Long>>) {
        store.runInTx {
            putDateSizes(this, itemsList)
        }
    }

    /**
     * Replaces the ids kept for sha256; does nothing when no HashFile exists for it.
     */
    fun addIdsToHash(sha256: String, ids: List<String>) {
        // Only the first HashFile matching sha256, ignoring case, is changed, and an empty ids
        // list leaves it with no linked ids. A unique-constraint violation is logged and the
        // method returns without rethrowing.
        try {
            val query = hashFileBox.query()
                .equalTo(HashFileInfo.hashProperty, sha256)
                .build()
            val hashFile = query.findFirst() ?: return
            hashFileBox.attach(hashFile)
            hashFile.fileId.clear()
            // Applied first: an id added again would otherwise cancel its equal's removal and be
            // linked twice.
            hashFile.fileId.applyChangesToDb()
            for (id in ids) {
                hashFile.fileId.add(HashFileId(id))
            }
            // Saving the parent writes the HashFileId links queued on its ToMany.
            hashFileBox.put(hashFile)
        } catch (ex: UniqueViolationException) {
            Logger.d("setSha256Hash: unable to add not unique hash: $sha256")
        }
    }

    /**
     * Records the hash in both directions: a FileHash row from id to sha256, then a link from the
     * HashFile for sha256 back to id. The two steps have separate try blocks, so a duplicate
     * FileHash still lets the reverse link be added.
     */
    fun setSha256Hash(id: String, sha256: String) {
        try {
            fileHashBox.put(FileHash(id, sha256))
        } catch (ex: UniqueViolationException) {
            Logger.d("setSha256Hash: unable to add not unique id-hash pair:$id-$sha256")
        }
        try {
            val query = hashFileBox.query()
                .equalTo(HashFileInfo.hashProperty, sha256)
                .build()
            val hashFile = query.findFirst()
            val hashFileId = HashFileId(id)
            if (hashFile != null) {
                // Ids already linked are skipped, judged by HashFileId equality, so calling twice
                // with the same pair links the id once; applyChangesToDb writes the new link
                // without putting the parent.
                if (!hashFile.fileId.contains(hashFileId)) {
                    hashFile.fileId.add(hashFileId)
                    hashFile.fileId.applyChangesToDb()
                }
            } else {
                // This is the first id for the hash, so the new HashFile and its single link are
                // stored by one put.
                val hash = HashFile(sha256)
                hash.fileId.add(hashFileId)
                hashFileBox.put(hash)
            }
        } catch (ex: UniqueViolationException) {
            Logger.d("setSha256Hash: unable to add not unique hash: $sha256")
        }
    }

    /**
     * Only the first item matching the task id is updated; when none exists the params are dropped
     * and nothing is created.
     */
    fun updateUploadItem(id: String, params: UploadParams) {
        val item = uploadItemBox
            .query().equalTo(UploadItemMapInfo.taskIdProperty, id)
            .build()
            .findFirst()
        if (item != null) {
            item.uploadParams = params
            uploadItemBox.put(item)
        }
    }

    /**
     * Log entries are added only when the Sumo logging setting is enabled, and in a separate runInTx
     * block from the upload items.
     */
    fun enqueueUploads(autobackup: Boolean, items: List<UploadParams>) {
        // Each item is put separately, and a duplicate task id is logged and skipped, so the rest
        // of the list is still enqueued.
        store.runInTx {
            addUploadItems(items, this, autobackup)
        }
        // The log transaction runs after the items have committed, so a failure here does not undo
        // the queued items.
        if (AccountHelper.getSumologEnabled(appContext))
            store.runInTx {
                addUploadLogs(items, this)
            }
    }

    /**
     * These put without catching UniqueViolationException, so any unique-constraint failure
     * reaches the caller.
     */
    fun addFailedItem(fileId: String) {
        failedItemBox.put(FailedItemMap(fileId))
    }

    fun addFileGroupRenamed(fileGroupId: String) {
        fileGroupRenamedBox.put(FileGroupRenamedMap(fileGroupId))
    }


    fun clearFailedItems() {
        failedItemBox.removeAll()
    }

    fun clearFileGroupRenamed() {
        fileGroupRenamedBox.removeAll()
    }

    /**
     * Returns completed logs for the given auto-backup flag; getLogsWithFlag below returns the
     * failed ones.
     */
    fun getLogsWithFlags(autobackup: Boolean): List<FileUploadLogMap> {
        val query = fileUploadLogBox.query().equal(FileUploadLogMapInfo.isAutoBackupProperty, autobackup)
            .equal(FileUploadLogMapInfo.isCompletedProperty, true)
            .build()
        return query.find()
    }

    /**
     * Returns null when no entry exists for key; the lookup ignores case.
     */
    fun getDateSize(key: String): Pair2<Long, Long>? {
        val map = dateSizeBox
            .query().equalTo(DateSizeMapInfo.fileIdProperty, key)
            .build()
            .findFirst()
        return map?.pair
    }

    fun getLogsWithFlag(autobackup: Boolean): List<FileUploadLogMap> {
        val query = fileUploadLogBox.query().equal(FileUploadLogMapInfo.isAutoBackupProperty, autobackup)
            .equal(FileUploadLogMapInfo.isFailedProperty, true)
            .build()
        return query.find()
    }

    /**
     * Returns null when no HashFile matches, and an empty list when one exists but has no linked
     * ids; linked ids whose fileId is null are skipped. Only the first match is read.
     */
    fun getIdsByHash(sha256: String): List<String>? {
        var result: List<String>? = null
        val query = hashFileBox
            .query()
            .equalTo(HashFileInfo.hashProperty, sha256)
            .build()
        val list = query.find()
        val ids = ArrayList<String>()
        if (list.isNotEmpty()) {
            result = ids
            val hashFile = list[0]
            val iterator: Iterator<HashFileId> = hashFile.fileId.iterator()
            while (iterator.hasNext()) {
                iterator.next().fileId?.let { ids.add(it) }
            }
        }
        return result
    }

    /**
     * findUnique returns null when no log matches and throws if more than one does, so each task
     * id is expected to have at most one log.
     */
    fun getAnalyticsLog(taskId: String): UploadLog? {
        val log = fileUploadLogBox
            .query().equalTo(FileUploadLogMapInfo.taskIdProperty, taskId)
            .build()
            .findUnique()
        return log?.fileUploadLog
    }

    /**
     * An empty items list returns null. Otherwise the map holds only ids that have a stored hash:
     * for items [a, b] with only a stored as h, the result is {a=h}. Keys are the fileIds as
     * stored, which may differ in case from items.
     */
    fun getHashesByIds(items: List<String>): Map<String?, String?>? {
        val query = fileHashBox
            .query()
            .inArray(FileHashInfo.fileIdProperty, items.toTypedArray())
            .build()
        val sha256ById = query.find()
        return if (items.isNotEmpty()) {
            val sha256s: MutableMap<String?, String?> =
                HashMap()
            for (fileHash in sha256ById) {
                sha256s[fileHash.fileId] = fileHash.hash
            }
            sha256s
        } else {
            null
        }
    }

    fun getUploadItem(id: String): UploadParams? {
        val item = uploadItemBox
            .query().equalTo(UploadItemMapInfo.taskIdProperty, id)
            .build()
            .findFirst()
        return item?.uploadParams
    }

    fun getUploadItems(autobackup: Boolean): List<UploadItemMap> {
        val query = uploadItemBox.query().equal(UploadItemMapInfo.isAutoBackupProperty, autobackup)
            .build()
        return query.find()
    }

    /**
     * Only checks that a row exists, matching without regard to case.
     */
    fun isFailed(fileId: String): Boolean {
        val result = failedItemBox
            .query().equalTo(FailedItemMapInfo.fileIdProperty, fileId)
            .build()
            .findFirst() != null
        return result
    }

    fun isFileGroupRenamed(fileGroupId: String): Boolean {
        val result = fileGroupRenamedBox
            .query().equalTo(FileGroupRenamedMapInfo.fileGroupIdProperty, fileGroupId)
            .build()
            .findFirst() != null
        return result
    }

    /**
     * Updates the log with the same task id in place, or inserts a new one, setting completed and
     * failed independently from the arguments. A duplicate insert is ignored, while findUnique
     * throws if more than one log already shares the id.
     */
    fun saveUploadLog(complete: Boolean, fail: Boolean, uploadLog: UploadLog) {
        try {
            val log = fileUploadLogBox
                .query().equalTo(FileUploadLogMapInfo.taskIdProperty, uploadLog.getId())
                .build().findUnique()
            if (log != null) {
                log.isCompleted = complete
                log.isFailed = fail
                log.fileUploadLog = uploadLog
                fileUploadLogBox.put(log)
            } else
                fileUploadLogBox.put(FileUploadLogMap(complete, fail, uploadLog))
        } catch (ex: UniqueViolationException) {
            // ignore duplicates
        }
    }

    fun removeUploadItems(autobackup: Boolean) {
        uploadItemBox
            .query().equal(UploadItemMapInfo.isAutoBackupProperty, autobackup)
            .build()
            .remove()
    }

    fun removeFileUploadLogs(autobackup: Boolean) {
        fileUploadLogBox
            .query().equal(FileUploadLogMapInfo.isAutoBackupProperty, autobackup)
            .build()
            .remove()
    }

    /**
     * Removes items with the given flag created before now minus olderThanSec seconds, comparing
     * dateCreated with a millisecond cutoff: olderThanSec 3600 gives a cutoff 3,600,000 ms before
     * now.
     */
    fun removeUploadItemsOlderThan(autobackup: Boolean, olderThanSec: Long) {
        uploadItemBox
            .query().equal(UploadItemMapInfo.isAutoBackupProperty, autobackup)
            .less(
                UploadItemMapInfo.dateCreatedProperty,
                System.currentTimeMillis() - olderThanSec * 1000
            )
            .build()
            .remove()
    }

    /**
     * These helpers are called only from inside the runInTx blocks above, with the cache passed in
     * as uploadCache.
     */
    private fun putLogs(uploadCache: UploadCache, list: List<FileUploadLogMap>) {
        uploadCache.fileUploadLogBox.put(list)
    }

    private fun addUploadLogs(items: List<UploadParams>, uploadCache: UploadCache) {

        for (params in items
        ) {
            try {
                val log = UploadLog(params)
                // Each new log starts with an ADDED event and is marked neither completed nor
                // failed.
                log.addEvent(UploadEvent(UploadEvent.EventType.ADDED))
                uploadCache.fileUploadLogBox.put(FileUploadLogMap(false, false, log))
            } catch (ex: UniqueViolationException) {
                //ignore duplicates
                Logger.d("addToUpload: unable to add not unique log: ${params.taskId}")

            }
        }
    }

    private fun addUploadItems(
        items: List<UploadParams>,
        uploadCache: UploadCache, autobackup: Boolean,
    ) {

        for (params in items
        ) {
            val taskId = params.taskId
            try {
                uploadCache.uploadItemBox.put(UploadItemMap(taskId, autobackup, params))
            } catch (ex: UniqueViolationException) {
                //ignore duplicates
                Logger.d("addToUpload: unable to add not unique taskId: $taskId")

            }
        }
    }

    private fun putDateSizes(
        uploadCache: UploadCache,
        itemsList: Map<String, Pair2<Long, Long>>
    ) {
        // Clearing first makes the table match itemsList exactly, so keys absent from the map are
        // gone afterwards; a map holding only f1 leaves one row. The !! cannot fail because each
        // id comes from the map's own key set.
        uploadCache.dateSizeBox.removeAll()
        for (id in itemsList?.keys ?: emptySet()) {
            uploadCache.dateSizeBox.put(DateSizeMap(id, itemsList[id]!!))
        }
    }

    private fun openStore(): BoxStore {
        // 100 * 1024 * 1024 bytes divided by 1024 gives a limit of 102400 KB for the store.
        val mapSize: Long = 100 * 1024 * 1024
        val builder = StoreModel.builder()
            .androidContext(appContext.applicationContext).maxSizeInKByte(mapSize / 1024)
        // If opening fails with DbException, all store files are deleted and the build is tried
        // once more, so every cached upload, hash and log is lost; a second failure propagates to
        // the constructor.
        try {
            return builder.build()
        } catch (ex: DbException) {
            // Fall back to recreating store.
            BoxStore.deleteAllFiles(appContext, null)
            return builder.build()
        }
    }
}
