/*
 * Finds the device's camera folders, reads their images and videos from MediaStore and queues for
 * auto backup the ones the remote side does not already seem to have. checkCameraItems is the
 * periodic gate: it looks at battery level, pending jobs, a remote folder call and a change in the
 * camera roll, then either restarts the timer or starts the autobackup service. runBackupForDevice
 * builds an instance whose runBackup lists remote files, scans local ones, picks new items by hash
 * or by a size/date/name heuristic, and hands copies carrying the session metadata to
 * AutoBackupUploadManager. That manager holds the shared state, including the stored list of
 * MediaStore IDs that both hasCameraRollChanged and scanCameraRoll overwrite.
 */
package app.thumbnail

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.auth0.TokenStore
import app.route.UploadRouteManager
import app.upload.AutoBackupUploadManager
import app.upload.bridge.BackupProgressEmitter
import camera.CameraHelper
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.ExistingFiles
import com.selrovik.keystone.android.upload.model.ScanMediaResults
import com.selrovik.keystone.android.upload.model.ScanResults
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import rest.RestSdkWrapper
import androidx.collection.LongSparseArray
import analytics.ScanMetrics
import analytics.UploadAnalytics
import logging.Logger
import java.io.File
import java.util.LinkedList
import java.util.Locale

/**
 * Scans the device camera roll and queues new items for auto backup.
 */
class CameraBackupScanner private constructor(private val context: Context) {

    /**
     * Static helpers used by the periodic check and by the per-device backup run. The constructor
     * is private, so runBackupForDevice is the only way to get an instance.
     */
    companion object ScanHelper {

        /**
         * Returns null when storage is not mounted or no external files dirs are reported.
         * Otherwise it returns a list that can be empty, with duplicates possible. For each volume
         * it cuts the app dir back to the volume root and probes three DCIM subfolders. For
         * example, "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0/", then
         * "/storage/emulated/0/DCIM/Camera" is added if it exists.
         */
        private fun findScanFolders(context: Context): List<String>? {
            val result: MutableList<String>
            result = ArrayList()
            var externalFilesDirs: Array<File?>? = null
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                externalFilesDirs = context.getExternalFilesDirs("")
            }
            // Without a mounted state, externalFilesDirs stays null, so this branch also covers
            // unmounted storage.
            if (externalFilesDirs.isNullOrEmpty()) {
                return null
            }
            // Falls back to the literal folder name in case the platform constant is empty.
            var prefix = Environment.DIRECTORY_DCIM
            if (prefix.isEmpty()) {
                prefix = "DCIM"
            }
            for (file in externalFilesDirs) {
                // getExternalFilesDirs reports null for volumes that are not currently available.
                if (file == null) continue
                var rawPath = file.absolutePath
                val androidIdx = rawPath.indexOf("/Android/data/")
                // When "/Android/data/" is missing (-1) or sits at index 0, the app's own files
                // dir is kept as the base. DCIM is then looked for beneath it.
                if (androidIdx > 0) {
                    // Keeping androidIdx + 1 keeps the trailing slash. The trim then strips
                    // leading and trailing characters at or below space.
                    val head = rawPath.substring(0, androidIdx + 1)
                    rawPath = head.dropWhile { it <= ' ' }.dropLastWhile { it <= ' ' }
                }
                if (rawPath.isEmpty()) {
                    continue
                }
                if (!rawPath.endsWith("/")) {
                    rawPath = "$rawPath/"
                }
                val pictureRoot = rawPath + prefix
                if (!File(pictureRoot).exists()) {
                    continue
                }
                val folderA = "$pictureRoot/Camera"
                if (File(folderA).exists()) {
                    Logger.debug("Scan folder is: $folderA")
                    result.add(folderA)
                }
                val folderB = "$pictureRoot/100ANDRO"
                if (File(folderB).exists()) {
                    Logger.debug("Scan folder is: $folderB")
                    result.add(folderB)
                }
                val folderC = "$pictureRoot/100MEDIA"
                if (File(folderC).exists()) {
                    Logger.debug("Scan folder is: $folderC")
                    result.add(folderC)
                }
            }
            // User-chosen folders are appended without an existence check, and even when no DCIM
            // folder was found on any volume.
            val userFolders = AccountHelper.getFolders(context)
            if (userFolders != null) {
                result.addAll(listOf(*userFolders))
            }
            return result
        }

        /** Returns true when there is no device URL or the remote upload folder check fails. */
        private fun checkPendingUploads(context: Context): Boolean {
            // settingsFor(true) supplies the device URL. An empty URL counts as pending work
            // without any network call.
            val routeSettings =
                UploadRouteManager.getInstance(context).settingsFor(true)
            val host = routeSettings.deviceUrl
            if (host.isEmpty()) {
                return true
            }
            val token = TokenStore.getAccessToken(context, true)
            val params = UploadParams()
            params.setAccessToken(token)
            params.setDeviceURL(host)
            // The created or fetched folder is discarded. Only success (false) or any exception
            // (true) matters. A true result makes checkCameraItems start the scanner service.
            return try {
                val svc = RestSdkWrapper()
                svc.getOrCreateUploadFolder(context, params)
                false
            } catch (e: Exception) {
                true
            }
        }

        /** Detect new camera items since last scan. */
        private fun hasCameraRollChanged(context: Context): Boolean {
            // A failure to find folders is logged and treated like having no folders, so this
            // method then reports no change.
            val roots = try {
                findScanFolders(context)
            } catch (e: Exception) {
                val failText =
                    if (UploadAnalytics.isPermissionDenied(context)) "checkCameraRollUpdates failed"
                    else "checkCameraRollUpdates failed " + e.message
                UploadAnalytics.logSumoMessage(
                    context, SumoLogicMessage.SCAN_FOLDERS_ERROR, failText
                )
                null
            }
            if (roots.isNullOrEmpty()) {
                return false
            }
            val collected = ArrayList<String>()
            val cond = buildSelection(roots)
            val args = buildPathPatterns(roots)
            Logger.debug("Starting scan folders $roots")
            // Only row IDs are fetched. The change test compares ID lists, not file contents.
            val queryCols = arrayOf(MediaStore.Files.FileColumns._ID)
            var storeCursor: Cursor? = null
            try {
                // The same selection and arguments as scanFolders are used, but ordered by
                // DATE_ADDED. A query failure below still leaves collected, possibly empty or
                // partial, to be stored.
                storeCursor = context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    queryCols, cond, args,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
                )
                while (storeCursor != null && storeCursor.moveToNext()) {
                    val rowId =
                        storeCursor.getString(storeCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    collected.add(rowId)
                }
            } catch (ex: Exception) {
                val isDenied = UploadAnalytics.isPermissionDenied(context)
                val failText =
                    if (isDenied) "Photo scan failed" else "Photo scan failed " + ex.message
                Logger.error(failText)
                UploadAnalytics.logSumoMessage(
                    context, SumoLogicMessage.SCAN_FOLDERS_ERROR, failText
                )
            } finally {
                if (storeCursor != null) {
                    try { storeCursor.close() } catch (ce: Exception) { Logger.logException(ce) }
                }
            }
            // The previous list is read before it is replaced. Any difference in the IDs or their
            // order counts as a change. scanCameraRoll writes this same stored list after a full
            // scan.
            val prev =
                AutoBackupUploadManager.getInstance(context).getRemoteItems()
            AutoBackupUploadManager.getInstance(context).setRemoteItems(collected)
            return collected != prev
        }

        /**
         * Entry point for a backup run. Exceptions from runBackup are rethrown to the caller after
         * reporting.
         */
        fun runBackupForDevice(
            context: Context,
            deviceId: String, manager: AutoBackupUploadManager
        ): ScanResults? {
            val cbs = CameraBackupScanner(context)
            val res: ScanResults? = cbs.runBackup(deviceId, manager)
            return res
        }

        /**
         * An empty stored folder id maps to the literal "root".
         */
        fun getBackupRoot(context: Context): String {
            val r = AccountHelper.getAutoBackupRootFolderId(context)
            if (r.isEmpty()) return "root"
            return r
        }

        /**
         * If MODEL already starts with MANUFACTURER, ignoring case, only the model is used. For
         * example, "acme" and "X1" give "Acme X1 Camera Backup", while "acme" and "acme X1" give
         * "Acme X1 Camera Backup" without repeating the maker.
         */
        fun getBackupName(): String {
            val oem = Build.MANUFACTURER
            val mdl = Build.MODEL
            val lead =
                if (mdl.lowercase(Locale.ROOT).startsWith(oem.lowercase(Locale.ROOT))) {
                    capitalize(mdl)
                } else {
                    capitalize(oem) + " " + mdl
                }
            return "$lead Camera Backup"
        }

        /**
         * Each folder becomes a LIKE prefix. For example, ".../DCIM/Camera" becomes
         * ".../DCIM/Camera/%", which also matches files in nested subfolders.
         */
        private fun buildPathPatterns(folders: List<String>): Array<String> {
            return folders.map { "$it/%" }.toTypedArray()
        }

        /**
         * Emits one "_data LIKE ?" per folder, so the placeholder count matches buildPathPatterns.
         * Two folders give "(media_type=1 OR media_type=3) AND ( (_data LIKE ?) OR  (_data LIKE
         * ?))". Callers only pass non-empty lists, because an empty list would leave "AND ()".
         */
        private fun buildSelection(folders: List<String>): String {
            val w = StringBuilder()
            val total = folders.size
            var k = 0
            while (k < total) {
                if (w.isNotEmpty()) {
                    w.append(" OR ")
                }
                w.append(" (_data LIKE ?)")
                k++
            }
            return "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                    ") AND (" + w + ")"
        }

        /**
         * Only the first character is upper-cased. The rest is left as it is.
         */
        private fun capitalize(str: CharSequence): String {
            if (str.isEmpty()) return ""
            val f = str[0]
            return if (Character.isUpperCase(f)) {
                str.toString()
            } else {
                Character.toUpperCase(f).toString() + str.substring(1)
            }
        }

        /** Returns false when a remote file with the same size or date looks like this item. */
        fun isNewItem(
            context: Context?,
            manager: AutoBackupUploadManager?,
            item: UploadParams,
            sizeMap: LongSparseArray<List<String>>,
            dateMap: LongSparseArray<List<String>>,
            fileDateSizeMap: MutableMap<String, Pair2<Long, Long>>
        ): Boolean {
            val fileName = item.name
            val baseName = removeExtension(fileName)
            // The extension is whatever remains after removing the base name. "IMG_1.jpg" gives
            // base "IMG_1" and extension ".jpg". A name without a dot gives an empty extension.
            val extension = fileName.replace(baseName, "")
            // A size stored in the manager wins over the MediaStore size. Without a manager, size
            // is 0 and the date is not resolved.
            val size = if (manager != null) resolveFileSize(item.fileUri, manager, item.fileSize) else 0L
            var date = item.fileCreationDate
            if (manager != null) {
                // context is asserted non-null whenever a manager is given.
                date = resolveImageDate(context!!, item.fileMimeType, item.fileUri, date, manager)
            }
            // Every examined item records its date and size, whether or not it turns out new.
            // runBackup later passes this map to updateItemsList.
            fileDateSizeMap[item.fileUri] = Pair2(date, size)
            val sameSize = sizeMap.get(size)
            // A name match among remote files of equal size is enough to call the item old.
            // Otherwise the date bucket decides. For example, a local "IMG_1.jpg" of 2048 bytes
            // with sizeMap[2048] = ["IMG_1_2.jpg"] is not new.
            if (sameSize != null && checkItems(baseName, extension, sameSize)) {
                return false
            }
            val sameDate = dateMap.get(date)
            return sameDate == null || !checkItems(baseName, extension, sameDate)
        }

        /** Matches the name exactly or as "baseName_<digits>" with the same extension. */
        fun checkItems(baseName: String, extension: String, items: List<String>): Boolean {
            Logger.debug("filesSearch checkItems $items")
            val fullName = baseName + extension
            if (items.contains(fullName)) {
                Logger.debug("filesSearch checkItems List.contains $fullName")
                return true
            }
            for (name in items) {
                // Strips the "baseName_" prefix and the extension to get the suffix. "IMG_1_3.jpg"
                // with base "IMG_1" and ".jpg" leaves "3", which is a match. "IMG_1_.jpg" leaves
                // "", which isDigitsOnly also accepts.
                val diff = name.replace(baseName + "_", "").replace(extension, "")
                if (name.startsWith(baseName + "_") && isDigitsOnly(diff)) {
                    Logger.debug("filesSearch checkItems Util.isDigitsOnly $fullName diff:$diff name:$name")
                    return true
                }
            }
            return false
        }

        private fun resolveImageDate(
            context: Context,
            mimeType: String?,
            fileUri: String,
            date: Long,
            manager: AutoBackupUploadManager
        ): Long {
            // Only images that have no stored date get an EXIF read. Videos and already known
            // items keep the date they were given, which is DATE_ADDED in milliseconds.
            if (mimeType != null && mimeType.startsWith("image") && manager.getStoredDate(fileUri) == null) {
                return ThumbnailGenerator.readExifDate(context, fileUri)
            }
            return date
        }

        private fun removeExtension(name: String): String {
            // Uses the last dot, so "a.b.jpg" gives "a.b". A leading-dot name such as ".x" gives
            // "".
            val dot = name.lastIndexOf('.')
            if (dot == -1) {
                return name
            }
            return name.substring(0, dot)
        }

        private fun resolveFileSize(fileUri: String, manager: AutoBackupUploadManager, defaultSize: Long): Long {
            // A stored size overrides the one reported by MediaStore.
            return manager.getStoredSize(fileUri) ?: defaultSize
        }

        /** Restarts the timer or starts the scanner service depending on battery and pending work. */
        fun checkCameraItems(context: Context) {
            try {
                val params = UploadParams()
                val message = SumoLogicMessage.AUTO_BACKUP_TIMER
                UploadAnalytics.logEvent(context, message.toString(), "Start checking", params)
                // first is the charging flag and second is the battery percent.
                val batteryStatus = UploadUtil.getBatteryStatus(context)
                val isCharging = batteryStatus.first
                val batteryPercent = batteryStatus.second
                // The critical check applies only when not charging. With a critical level L, a
                // percent below L restarts the timer, while exactly L returns without restarting
                // it.
                if (!isCharging) {
                    val critical = BatteryLevel.CRITICAL
                    if (batteryPercent <= critical.level) {
                        if (batteryPercent < critical.level) {
                            UploadAnalytics.logEvent(
                                context, message.toString(),
                                "Restart timer with critical battery: batteryPercent - $batteryPercent", params
                            )
                            CameraHelper.restartTimer(context, batteryPercent)
                            return
                        }
                        return
                    }
                }
                val holder = AutoBackupUploadManager
                // The conditions short-circuit. The network call in checkPendingUploads runs only
                // when no jobs are queued. hasCameraRollChanged, which also overwrites the stored
                // ID list, runs only after that returns false. The timer restarts only when all
                // three report nothing to do.
                if (holder.getInstance(context).getJobCount(AccountHelper.getAutoBackupDeviceId(context)) <= 0 && !checkPendingUploads(context) &&
                    !hasCameraRollChanged(context)
                ) {
                    UploadAnalytics.logEvent(
                        context, message.toString(),
                        "Restart timer: isCharging - $isCharging, batteryPercent - $batteryPercent", params
                    )
                    CameraHelper.restartTimer(context, batteryPercent)
                    return
                }
                UploadAnalytics.logEvent(
                    context, message.toString(),
                    "Start scanner service: isCharging - $isCharging, batteryPercent - $batteryPercent", params
                )
                // The GET_CAMERA_ITEMS extra is what startAutobackup receives to start a camera
                // scan.
                val intent = Intent().putExtra("GET_CAMERA_ITEMS", true)
                holder.getInstance(context).startAutobackup(intent)
            } catch (e: Exception) {
                Logger.error("getCameraItems failed: %s", e.message)
            }
        }

        /**
         * Walks by code point so surrogate pairs are checked as one character. Character.isDigit
         * accepts any Unicode decimal digit, and an empty input returns true.
         */
        private fun isDigitsOnly(str: CharSequence): Boolean {
            val length = str.length
            var i = 0
            while (i < length) {
                val codePoint = Character.codePointAt(str, i)
                if (!Character.isDigit(codePoint)) {
                    return false
                }
                i += Character.charCount(codePoint)
            }
            return true
        }
    }

    /**
     * These are the columns scanFolders reads. The Images.Media._ID it uses names the same "_id"
     * column as Files.FileColumns._ID.
     */
    private val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    )

    /**
     * Fills the scanned record in place and returns it. The access token, firmware, URL and
     * session ID must already be set on source, or the !! throws. The target folder comes from
     * targetFolderId.
     */
    private fun copyMetadata(source: UploadParams, target: UploadParams): UploadParams {
        target.setAccessToken(source.accessToken!!)
            .setDeviceApiVersion(source.deviceApiVersion)
            .setDeviceFirmware(source.deviceFirmware!!)
            .setDeviceId(source.deviceId)
            .setDeviceType(source.deviceType)
            .setDeviceURL(source.deviceURL!!)
            .setAutoUpload(true)
            .setSessionId(source.sessionId!!)
            .setTargetFolderId(source.targetFolderId)
        return target
    }

    /**
     * The remote listing supplies the hash, size, date and name maps that runBackup compares
     * against.
     */
    private fun loadItemInfo(context: Context, params: UploadParams): ExistingFiles {
        val svc = RestSdkWrapper()
        return svc.listUploadFiles(context, params)
    }

    private fun scanCameraRoll(upman: AutoBackupUploadManager): ScanMediaResults? {
        // Folder lookup and file collection are timed separately for ScanMetrics.
        val mark = System.currentTimeMillis()
        val roots = findScanFolders(context)
        if (roots.isNullOrEmpty()) return null
        ScanMetrics.recordFolderScan(
            roots.size,
            System.currentTimeMillis() - mark
        )
        val t2 = System.currentTimeMillis()
        val payload = scanFolders(roots, upman)
        // An empty result, including one left by a failed query, returns null before
        // setRemoteItems, so the stored ID list keeps its old value.
        if (payload.files.isEmpty()) return null
        upman.setRemoteItems(payload.fileIds.toMutableList())
        ScanMetrics.recordFileCollection(
            payload.fileIds.size,
            System.currentTimeMillis() - t2
        )
        return payload
    }

    private fun scanFolders(
        folders: List<String>,
        upman: AutoBackupUploadManager
    ): ScanMediaResults {
        val out = HashMap<String, UploadParams>()
        var order = ArrayList<String>()
        Logger.debug("Starting scan folders $folders")
        val selExpr = buildSelection(folders)
        val pathArgs = buildPathPatterns(folders)
        var dbCursor: Cursor? = null
        var photoCount = 0
        var videoCount = 0
        try {
            // Ordered by _ID descending, so the order list starts with the newest rows. The out
            // map keeps no order.
            dbCursor = context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection, selExpr, pathArgs,
                MediaStore.Files.FileColumns._ID + " DESC"
            )
            if (dbCursor != null) {
                // The count is only used to presize the list.
                order = ArrayList(dbCursor.count)
                Logger.debug(
                    "Camera total count: %s",
                    dbCursor.count
                )
                while (dbCursor.moveToNext()) {
                    val idStr = dbCursor.getString(
                        dbCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    )
                    val title = dbCursor.getString(
                        dbCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    )
                    val contentType = dbCursor.getString(
                        dbCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                    )
                    // The video flag from the MIME type picks which content URI form UploadUtil
                    // builds.
                    val uri = UploadUtil.getContentUri(idStr, UploadUtil.isVideoMimeType(contentType))
                    // Items the manager already marks as uploaded are left out of both out and
                    // order.
                    if (upman.isFileUploaded(idStr)) {
                        Logger.debug("Broken file skipped $uri")
                        continue
                    }
                    val byteSize = dbCursor.getLong(
                        dbCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                    )
                    // Zero-byte rows are skipped before a record is built.
                    if (byteSize == 0L) continue
                    var rec = UploadParams().setFileUri(uri).setFileMimeType(contentType)
                        .setTaskId(idStr).setFileSize(byteSize)
                    rec = rec.setName(title)
                    // MediaStore stores these dates in seconds, so they are scaled to
                    // milliseconds. For example, 1,000 becomes 1,000,000.
                    rec = rec.setFileCreationDate(
                        dbCursor.getLong(
                            dbCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                        ) * 1000
                    ).setFileModifiedDate(
                        dbCursor.getLong(
                            dbCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                        ) * 1000
                    )
                    out[idStr] = rec
                    order.add(idStr)
                    // Anything not starting with "video/" counts as a photo.
                    if (contentType.startsWith("video/")) {
                        videoCount++
                    } else {
                        photoCount++
                    }
                }
            }
        } catch (ex: Exception) {
            val isDenied = UploadAnalytics.isPermissionDenied(context)
            val failText =
                if (isDenied) "Photo scan failed" else "Photo scan failed " + ex.message
            Logger.error(failText)
            UploadAnalytics.logSumoMessage(
                context, SumoLogicMessage.SCAN_FOLDERS_ERROR, failText
            )
        } finally {
            if (dbCursor != null) {
                try { dbCursor.close() } catch (ce: Exception) { Logger.logException(ce) }
            }
        }
        return ScanMediaResults(out, order, photoCount, videoCount)
    }

    private fun runBackup(deviceId: String, upman: AutoBackupUploadManager): ScanResults? {
        // The session id is the manager's remote folder id. copyMetadata later stamps it on every
        // queued record.
        val params = UploadParams().setDeviceId(deviceId)
            .setSessionId(upman.getRemoteFolderId())
            .setAutoUpload(true)
        try {
            val remoteQueryStart = System.currentTimeMillis()
            val remoteInfo = loadItemInfo(context, params)
            // targetFolderId is read only after loadItemInfo has been given params.
            val targetFolderId = params.targetFolderId
            upman.putDeviceFolder(deviceId, targetFolderId)
            ScanMetrics.recordRemoteQuery(
                remoteInfo, System.currentTimeMillis() - remoteQueryStart, deviceId, targetFolderId
            )
            // The local scan runs after the remote listing, and it also replaces the manager's
            // stored ID list.
            val localScan = scanCameraRoll(upman)
            // Failure here returns zeroed ScanResults, not null, after emitting an all-zero
            // progress event.
            if (localScan == null) {
                Logger.error("Unable to get local files")
                BackupProgressEmitter.sendBackupProgress(
                    context, "", 0, 0, 0, false, false, false, false, false, false
                )
                return ScanResults(0, 0, 0, 0, params)
            }
            val localFiles = localScan.files
            CameraHelper.markScanStarted(context)

            val newItemsStart = System.currentTimeMillis()
            val folderMap = remoteInfo.hashMap
            val sizeMap = remoteInfo.sizeMap
            val dateMap = remoteInfo.dateMap
            val newFiles = LinkedList<String>()
            val dateSizeMap = HashMap<String, Pair2<Long, Long>>()

            // When backup is disabled, this returns null after the remote query and local scan
            // have already run and their results have been stored.
            if (!AccountHelper.getEnableBackup(context)) {
                return null
            }

            val allKeys = localScan.fileIds

            // With stored hashes, a key is skipped only when its hash is in folderMap.
            // If getStoredHashes returns null, nothing is enqueued. Without folderMap, the
            // size/date heuristic decides.
            if (folderMap != null) {
                val storedHashes = upman.getStoredHashes(allKeys)
                if (storedHashes != null) {
                    for (key in allKeys) {
                        val hash = storedHashes[key]
                        if (hash != null && folderMap.containsKey(hash)) continue
                        val added =
                            upman.addToQueue(deviceId, key, JobPriority.AUTOBACKUP, false)
                        // Only keys the manager accepts go into newFiles, so only they get a
                        // record queued below.
                        if (added) newFiles.add(key)
                    }
                }
            } else {
                for (key in allKeys) {
                    // Keys without a record are skipped. These maps are filled together, so this
                    // is only a guard.
                    val localFile = localFiles[key] ?: continue
                    val looksNew = isNewItem(context, upman, localFile, sizeMap, dateMap, dateSizeMap)
                    if (looksNew) {
                        val added = upman.addToQueue(deviceId, key, JobPriority.AUTOBACKUP, false)
                        if (added) newFiles.add(key)
                    }
                }
            }

            ScanMetrics.recordNewItems(
                newFiles.size,
                System.currentTimeMillis() - newItemsStart
            )

            // This is the manager's total job count for the device after queuing, not just the new
            // items.
            val queued = upman.getJobCount(deviceId)

            BackupProgressEmitter.sendBackupProgress(
                context,
                upman.getThumbnailKey(),
                queued,
                upman.getUploadedCount(),
                allKeys.size,
                false, false, false, false, false, false
            )

            // Records are queued in one batch only after every key has been accepted by
            // addToQueue.
            if (newFiles.size > 0) {
                val batch = LinkedList<UploadParams>()
                for (key in newFiles) {
                    // Every key comes from localScan.fileIds, which scanFolders fills together with
                    // files, so the record exists.
                    val itemParams = copyMetadata(params, localFiles[key]!!)
                    batch.add(itemParams)
                }
                upman.queueItems(batch)
            }

            if (!remoteInfo.isHashSupported) {
                // In the hash branch, dateSizeMap stays empty, so this call passes an empty map.
                upman.updateItemsList(dateSizeMap)
            }

            upman.setPendingCount(queued)
            upman.setRemoteNameMap(remoteInfo.nameMap)
            upman.setRemoteFolders(folderMap)
            // Derived from whether folderMap was returned, not from remoteInfo.isHashSupported.
            upman.hashSupported = folderMap != null
            UploadAnalytics.logEvent(
                context,
                "ANDROID_A: " + SumoLogicMessage.AUTO_BACKUP_START,
                "Auto Backup Started",
                params
            )
            // The arguments are photo count, video count, queued job count and total local items.
            return ScanResults(localScan.imagesCount, localScan.videosCount, queued, allKeys.size, params)
        } catch (thr: Exception) {
            // The error is reported with the run's params and then rethrown, so the caller still
            // sees it.
            UploadErrorHandler.onAutoBackupException(context, thr, params)
            throw thr
        }
    }
}
