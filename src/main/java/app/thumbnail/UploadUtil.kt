/*
 * Helpers for a React Native upload and backup module: permission requests, reading media metadata
 * into UploadFileInfo, listing photo and video folders per storage volume, storage and battery
 * checks, and "stopped" notifications. Folder listing runs getStorageVolumeNames, then
 * collectMediaFolders for images and for videos into one sorted set, then buildStorageFolders and
 * convertToWritableArray, and resolves the promise with the result. State shared by all callers
 * lives on the object: a default Mutex for runBlockingOperation, a session id fixed for the
 * process, and a cached debug flag. Notification helpers use flags kept in AutoBackupUploadManager
 * or ManualUploadManager so each notification is shown once until that flag is reset elsewhere.
 */
package app.thumbnail

import android.Manifest
import app.config.AppDataProvider
import app.exception.InvalidFileException
import app.exception.RestUploadException
import app.errors.UploadException
import logging.Logger
import app.upload.AutoBackupUploadManager
import app.upload.ManualUploadManager
import app.upload.UploadStrategy
import app.upload.bridge.BackupProgressEmitter
import app.notification.NotificationHelper
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.modules.core.PermissionAwareActivity
import camera.CameraHelper
import com.selrovik.keystone.android.upload.model.AccountHelper
import com.selrovik.keystone.android.upload.model.UploadFileInfo
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.model.CorIdType
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import java.util.UUID

object UploadUtil {

    /**
     * Default lock for runBlockingOperation when the caller passes none, so all such calls are
     * serialized against each other.
     */
    private var mutex = Mutex()
    /**
     * Generated once when the object is first initialized, so getSessionId returns the same value
     * for the life of the process.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Cached "IS_DEBUG" meta-data value. It stays null while unread, and also when the key is
     * absent or the read failed, so the read is retried on the next call.
     */
    private var debugFlag: String? = null

    /**
     * Takes the given lock or the shared one, runs the callback and unlocks in finally, so the
     * lock is released even when the callback throws; the exception still reaches the caller.
     * Kotlin's Mutex is not reentrant, so a callback must not take the same lock again.
     */
    private suspend fun callbackInvoke(lock: Mutex?, callback: () -> Any?): Any? {
        val activeLock = lock ?: mutex
        activeLock.lock()
        try {
            return callback.invoke()
        } finally {
            activeLock.unlock()
        }
    }

    fun getSessionId(): String = sessionId

    /**
     * Case-insensitive match: "ROOT" and "Root" give true, and null gives false.
     */
    fun isRootPath(path: String?): Boolean = "root".equals(path, ignoreCase = true)

    // текст после последнего '±'
    private fun textAfterSeparator(input: String): String {
        // Example: "a±b±IMG.jpg" gives "IMG.jpg"; input with no '±' is returned whole.
        val separatorIndex = input.lastIndexOf("±")
        return if (separatorIndex == -1) input else input.substring(separatorIndex + 1)
    }

    // текст до последнего '±'
    fun textBeforeSeparator(name: String): String {
        // Example: "a±b±IMG.jpg" gives "a±b"; an empty or separator-free name is returned
        // unchanged.
        val separatorIndex = name.lastIndexOf("±")
        return if (separatorIndex == -1) name else name.substring(0, separatorIndex)
    }

    /**
     * Copies the two-level structure from buildStorageFolders into native bridge arrays: each
     * entry becomes [label, [{path, title}, ...]]. Null entries and null folder maps are skipped,
     * and only the "path" and "title" keys are copied.
     */
    private fun convertToWritableArray(sourceArray: JavaOnlyArray): WritableNativeArray {

        val resultArray = WritableNativeArray()

        for (index in 0 until sourceArray.size()) {
            val innerArrayArrayMap = WritableNativeArray()
            val sourceInnerArray = sourceArray.getArray(index)
            if (sourceInnerArray != null) {
                innerArrayArrayMap.pushString(sourceInnerArray.getString(0))
                val folderArray = WritableNativeArray()
                val foldersArray = sourceInnerArray.getArray(1)
                if (foldersArray != null) {
                    for (i in 0 until foldersArray.size()) {
                        val folderObject = foldersArray.getMap(i)
                        if (folderObject != null) {
                            val folderMap: WritableMap = WritableNativeMap()
                            folderMap.putString("path", folderObject.getString("path"))
                            folderMap.putString("title", folderObject.getString("title"))
                            folderArray.pushMap(folderMap)
                        }
                    }
                }
                innerArrayArrayMap.pushArray(folderArray)
                resultArray.pushArray(innerArrayArrayMap)
            }
        }

        return resultArray
    }

    private fun recreateActivity(currentActivity: Activity) {
        currentActivity.recreate()
    }

    /**
     * Only the exact string "yes" enables debug logs. Any failure while reading meta-data,
     * including a missing meta-data bundle, is logged and leaves the flag unset, so the method
     * returns false.
     */
    fun isDebugLogsEnabled(context: Context): Boolean {
        try {
            if (debugFlag == null) {
                debugFlag = readAppMetaData(context).getString("IS_DEBUG")
            }
        } catch (e: Exception) {
            Logger.e("isDebugLogsEnabled error: %s", e.message)
        }
        return "yes" == debugFlag
    }

    /**
     * Projects only _ID because only the row count is needed. A null cursor counts as zero. The
     * count is returned as a string because buildStorageStats puts it into the map as a string.
     */
    private fun countRows(context: Context, uri: Uri): String {
        val cursor: Cursor? = context.contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null
        )
        val count = cursor?.count ?: 0
        cursor?.close()
        return count.toString()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun readAppMetaData(context: Context): Bundle {
        // API levels above 32 need the ApplicationInfoFlags overload; older levels use the
        // int-flag overload. The returned metaData is null when the manifest declares none.
        val appBundle = if (Build.VERSION.SDK_INT > 32) {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        }
        return appBundle.metaData
    }


    /**
     * Asks only for permissions that are not yet granted and reports the outcome through the
     * listener's first argument: -1 with no activity, PERMISSION_GRANTED or PERMISSION_DENIED
     * otherwise. The permission and result arrays passed back are always empty.
     */
    fun requestPermissions(context: Context, requiredPermissions: List<String>, listener: PermissionListener) {
        val missingPermissions = mutableListOf<String>()


        // Only these two React context types expose a current activity; any other context is
        // handled as having no activity.
        val currentActivity = when (context) {
            is ThemedReactContext -> context.currentActivity
            is ReactApplicationContext -> context.currentActivity
            else -> null
        }

        if (currentActivity == null) {
            listener.onRequestPermissionsResult(-1, arrayOf<String>(), intArrayOf())
            return
        }

        for (permission in requiredPermissions) {
            if (currentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }

        // The activity must implement PermissionAwareActivity, or the cast throws
        // ClassCastException. Request code 1 is the only code onPermissionResult acts on.
        if (missingPermissions.isNotEmpty()) {
            (currentActivity as PermissionAwareActivity).requestPermissions(missingPermissions.toTypedArray(), 1) { requestCode, permissions, grantResults ->
                onPermissionResult(listener, requestCode, permissions, grantResults)
            }

        } else {
            // If the listener throws while handling the granted result, it is called a second time
            // with PERMISSION_DENIED.
            try {
                listener.onRequestPermissionsResult(PackageManager.PERMISSION_GRANTED, arrayOf<String>(), intArrayOf())
            } catch (e: Exception) {
                listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, arrayOf<String>(), intArrayOf())
            }
        }
    }

    /**
     * One denied entry is enough to report denied. If no entry is denied, including an empty
     * grantResults array from an interrupted request, granted is reported. Other request codes
     * report nothing. The method always returns true.
     */
    private fun onPermissionResult(listener: PermissionListener, requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {

        when (requestCode) {
            1 -> {
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, arrayOf<String>(), intArrayOf())
                        return true
                    }
                }
                try {
                    listener.onRequestPermissionsResult(PackageManager.PERMISSION_GRANTED, arrayOf<String>(), intArrayOf())
                } catch (e: Exception) {
                    listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, arrayOf<String>(), intArrayOf())
                }
            }
        }
        return true
    }

    /**
     * Returns value only when 1 <= value < limit; anything else becomes limit. Example: (5, 10) -> 5,
     * (0, 10) -> 10, (15, 10) -> 10. When limit <= 1, the result is always limit.
     */
    fun clampToRange(value: Long, limit: Long): Long {
        return when (value) {
            in 1..<limit -> value
            else -> limit
        }
    }

    /**
     * Launches on the IO dispatcher in a new scope not tied to any lifecycle. The call returns at
     * once and the promise is settled later by getAutoBackupFoldersInternal.
     */
    fun getAutoBackupFolders(context: Context, promise: Promise) {
        CoroutineScope(Dispatchers.IO)
            .launch {
                getAutoBackupFoldersInternal(context, promise)
            }
    }

    /**
     * rootFolders must have at least one entry; the caller checks this. Only the first two roots
     * are used. The title is the path with the root removed: root "/storage/emulated/0/" and path
     * "/storage/emulated/0/Pictures/Shots" give "Pictures/Shots". Folders starting with
     * DCIM/Camera are left out, and paths matching neither root are dropped.
     */
    private fun buildStorageFolders(folderPaths: Set<String>, rootFolders: List<String>): JavaOnlyArray {

        val primaryRoot = rootFolders[0]
        val secondaryRoot = if (rootFolders.size >= 2) rootFolders[1] else null

        val storageData = JavaOnlyArray()
        val storageFolders = JavaOnlyArray()
        val storage2Folders = JavaOnlyArray()

        for (path in folderPaths) {
            val folderMap = JavaOnlyMap()
            folderMap.putString("path", path)

            // This is a substring test, not a prefix test. The primary root is checked first, so a
            // path containing both roots goes to storage1.
            if (path.contains(primaryRoot)) {
                val title = path.replace(primaryRoot, "")
                if (title.startsWith("DCIM/Camera")) {
                    continue
                }
                folderMap.putString("title", title)
                storageFolders.pushMap(folderMap)
            } else if (secondaryRoot != null && path.contains(secondaryRoot)) {
                val title = path.replace(secondaryRoot, "")
                if (title.startsWith("DCIM/Camera")) {
                    continue
                }
                folderMap.putString("title", title)
                storage2Folders.pushMap(folderMap)
            }
        }

        // A group is emitted only when it has folders, so the result may hold zero, one or two
        // entries. "storage1" always comes before "storage2", and folders keep the sorted order of
        // the set.
        if (storageFolders.size() > 0) {
            val storage1Data = JavaOnlyArray()
            storage1Data.pushString("storage1")
            storage1Data.pushArray(storageFolders)
            storageData.pushArray(storage1Data)
        }

        if (storage2Folders.size() > 0) {
            val storage2Data = JavaOnlyArray()
            storage2Data.pushString("storage2")
            storage2Data.pushArray(storage2Folders)
            storageData.pushArray(storage2Data)
        }

        return storageData
    }

    @Throws(FileNotFoundException::class, InvalidFileException::class)
    fun resolveFileInfo(context: Context, fileUrl: String): UploadFileInfo {
        var cursor: Cursor? = null

        try {
            when {
                fileUrl.startsWith("file://") -> {
                    val path = fileUrl.substring(7)
                    return buildUploadFile(path)
                }

                fileUrl.startsWith("content://") -> {
                    val uri = Uri.parse(fileUrl)
                    cursor = context.contentResolver.query(
                        uri,
                        arrayOf(
                            MediaStore.MediaColumns._ID,
                            MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE,
                            MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns.DATE_MODIFIED
                        ),
                        null, null, null
                    )

                    // A null cursor or an empty result both mean the URI does not resolve to a
                    // row.
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw InvalidFileException("content:// file not found")
                    }

                    // An unreadable DISPLAY_NAME becomes "", which the check below then replaces
                    // with the id.
                    var name: String? = null
                    try {
                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    } catch (ignored: Exception) {
                        name = ""
                    }

                    var id: String? = null
                    try {
                        id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                    } catch (ignored: Exception) {
                        // If _ID cannot be read, the name is used as the id.
                        id = name
                    }

                    // When both name and id are null, the !! on setId throws NullPointerException.
                    if (name == null || name.isEmpty()) {
                        name = id
                    }

                    var mimeType: String? = ""
                    try {
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
                    } catch (ignored: Exception) {
                    }

                    var dateDateAdded: Long = 0L
                    try {
                        // MediaStore stores DATE_ADDED in seconds, so it is scaled to
                        // milliseconds: 1700000000 becomes 1700000000000. An unreadable column
                        // leaves 0.
                        dateDateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000
                    } catch (ignored: Exception) {
                    }

                    var dateModified: Long = 0L
                    try {
                        dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)) * 1000L
                    } catch (ignored: Exception) {
                    }

                    // A null or digits-only value is replaced by the content resolver's getType
                    // for the URI; other values are kept as read.
                    if (mimeType != null && !TextUtils.isDigitsOnly(mimeType)) {
                        if (mimeType.isEmpty()) {
                            val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl).lowercase(Locale.ROOT)
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        }
                    } else {
                        mimeType = context.contentResolver.getType(Uri.parse(fileUrl))
                    }

                    var size: Long = 0
                    try {
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                    } catch (ignored: Exception) {
                    }

                    // A SIZE of 0, or one that cannot be read, falls back to the length of an
                    // asset file descriptor. openAssetFileDescriptor throws FileNotFoundException
                    // when the URI cannot be opened.
                    if (size == 0L) {
                        val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                        size = assetFileDescriptor?.use { it.length } ?: 0
                    }

                    if (size == 0L) {
                        throw InvalidFileException("file have 0 size")
                    }

                    // The MIME type is set only when one was found; otherwise the UploadFileInfo
                    // keeps its default.
                    return UploadFileInfo()
                        .setId(id!!)
                        .setSourcePath(fileUrl)
                        .setName(name!!)
                        .setFileSize(size)
                        .setDateModified(dateModified)
                        .setDateAdded(dateDateAdded)
                        .apply {
                            mimeType?.let { setMimeType(it) }
                        }
                }

                else -> {
                    // Bare paths and any other scheme go straight to buildUploadFile.
                    return buildUploadFile(fileUrl)
                }
            }

        } finally {
            cursor?.close()
        }
    }

    fun formatTimestamp(timestamp: Long): String {
        // ISO_INSTANT prints fractional seconds only when they are non-zero: 1000 ms ends in
        // ":01Z" and 1500 ms ends in ":01.500Z".
        val formatter = org.threeten.bp.format.DateTimeFormatter.ISO_INSTANT.withZone(org.threeten.bp.ZoneId.of("UTC"))
        return formatter.format(org.threeten.bp.Instant.ofEpochMilli(timestamp))
    }

    /**
     * Patterns are tried in order and the first that parses wins; null means none matched. The 'Z'
     * is matched as a literal character, so every pattern is read in the device's default time
     * zone. Each attempt builds its own SimpleDateFormat, so no formatter is shared between
     * threads.
     */
    fun parseDate(dateString: String): Date? {
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy:MM:dd HH:mm:ss"
        )

        for (format in formats) {
            try {
                val dateFormat = SimpleDateFormat(format, Locale.US)
                return dateFormat.parse(dateString)
            } catch (e: ParseException) {
            }
        }

        return null
    }

    /**
     * Produces "ma_<project>_<suffix>:<uuid>". When params is given, the type derived from it
     * replaces the type argument. If params is null and type is passed as null, the !! throws.
     */
    fun generateCorId(context: Context, params: UploadParams? = null, type: CorIdType? = CorIdType.CONTENT): String {
        var corType = type
        if (params != null) {
            corType = CorIdType.fromParams(params)
        }
        val projectName = ProjectType.getProjectType(context)
        return "ma_" + projectName + "_" + corType!!.suffix + ":" + UUID.randomUUID().toString()
    }

    /**
     * Sizes are in units of 1024^3 bytes with three decimals. Used space is total bytes minus
     * bytes available to the app, summed over the first two external volumes. Example: 64 GiB
     * total with 16 GiB available gives "64.000" and "48.000". DecimalFormat follows the default
     * locale, so the decimal separator may be a comma.
     */
    private fun buildStorageStats(context: Context): WritableMap {
        val decimalFormat = DecimalFormat("0.000")
        val bytesInGb = 1024.0 * 1024 * 1024

        val externalFilesDirs = context.getExternalFilesDirs(null)
        val primaryStorage: File? = externalFilesDirs?.get(0)

        var totalSpace = 0.0
        var usedSpace = 0.0

        // A null first entry, for example an unmounted volume, leaves both totals at 0, so the
        // result is "0.000".
        if (externalFilesDirs != null && primaryStorage != null) {
            val stats = StatFs(primaryStorage.absolutePath)
            totalSpace += stats.totalBytes.toDouble()
            usedSpace += stats.totalBytes.toDouble() - stats.blockSizeLong.toDouble() * stats.availableBlocksLong.toDouble()

            if (externalFilesDirs.size > 1) {
                val secondaryStorage = externalFilesDirs[1]
                if (secondaryStorage != null) {
                    val secondaryStorageStats = StatFs(secondaryStorage.absolutePath)
                    totalSpace += secondaryStorageStats.totalBytes.toDouble()
                    usedSpace += secondaryStorageStats.totalBytes.toDouble() - secondaryStorageStats.blockSizeLong.toDouble() * secondaryStorageStats.availableBlocksLong.toDouble()
                }
            }
        }

        totalSpace /= bytesInGb
        usedSpace /= bytesInGb

        val statsMap = WritableNativeMap()
        statsMap.putString("diskTotalSpace", decimalFormat.format(totalSpace))
        statsMap.putString("diskUsedSpace", decimalFormat.format(usedSpace))

        statsMap.putString(
            "totalNumberOfPhotos",
            countRows(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        )
        statsMap.putString(
            "totalNumberOfVideos",
            countRows(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        )
        statsMap.putString(
            "totalNumberOfAudios",
            countRows(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        )

        return statsMap
    }

    /**
     * API levels above 32 check READ_MEDIA_IMAGES; older levels check READ_EXTERNAL_STORAGE. A
     * missing permission rejects with code PERMISSION_DENIED and an empty message, and no prompt
     * is shown. Otherwise the stats, including three MediaStore queries, are built on the calling
     * thread.
     */
    fun getStorageInfo(context: Context, promise: Promise) {
        val permissions = if (Build.VERSION.SDK_INT > 32) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val missingPermissions = mutableListOf<String>()

        for (p in permissions) if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(p)

        if (missingPermissions.size > 0) {
            promise.reject("PERMISSION_DENIED", "")
            return
        }

        return promise.resolve(buildStorageStats(context))
    }

    fun isVideoMimeType(mimeType: String): Boolean {
        // Case-sensitive prefix test: "video/mp4" gives true, "Video/mp4" gives false.
        return mimeType.startsWith("video")
    }

    fun getContentUri(id: String, isVideo: Boolean): String {
        // id must parse as a decimal Long, or toLong throws NumberFormatException. Example: id
        // "42" with isVideo true appends 42 to the video media collection URI.
        return ContentUris.withAppendedId(
            if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong()
        ).toString()
    }

    fun maxLong(a: Long, b: Long): Long {
        return maxOf(a, b)
    }

    /**
     * id is the path as given and sourcePath is the absolute path. Both dates are lastModified in
     * milliseconds, which is 0 for a missing file, and length is also 0 then. The MIME type comes
     * from the lower-cased extension and is left unset when unknown. Any exception is rethrown as
     * IllegalArgumentException.
     */
    private fun buildUploadFile(path: String): UploadFileInfo {
        try {
            val fileItem = File(path)
            return UploadFileInfo()
                .setId(fileItem.toString())
                .setSourcePath(fileItem.absolutePath)
                .setName(fileItem.name)
                .setFileSize(fileItem.length())
                .setDateAdded(fileItem.lastModified())
                .setDateModified(fileItem.lastModified())
                .apply {
                    val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileItem).toString()).lowercase(Locale.ROOT)
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let {
                        setMimeType(it)
                    }
                }
        } catch (error: Exception) {
            throw IllegalArgumentException("invalid file object ${error.message}")
        }
    }

    /**
     * Each app-specific external directory is cut just after the slash before "/Android/data/":
     * "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0/". The kept trailing
     * slash is why titles in buildStorageFolders have no leading slash. Null entries and paths
     * where the marker sits at index 0 or is absent are skipped. null is returned only when the
     * platform array is null, so an empty list is possible.
     */
    fun getStorageVolumeNames(context: Context): List<String>? {
        val externalFilesDirs = context.getExternalFilesDirs("") ?: return null

        val volumeNames = mutableListOf<String>()

        for (externalFile in externalFilesDirs) {
            if (externalFile != null) {
                var path = externalFile.absolutePath

                val index = path.indexOf("/Android/data/")
                if (index > 0) {
                    path = path.substring(0, index + 1)

                    // обрезаем символы <= ' ' с обеих сторон
                    var i = 0
                    var iEnd = path.length - 1
                    var startPath = false

                    // Works like String.trim: i first moves past leading characters at or below '
                    // ', then startPath switches to moving iEnd back past trailing ones. Example:
                    // " /x/ " gives "/x/".
                    while (i <= iEnd) {
                        val targetCharacter = if (startPath) iEnd else i
                        val isWhitespace = path[targetCharacter] <= ' '
                        if (startPath) {
                            if (!isWhitespace) break
                            iEnd--
                        } else if (isWhitespace) {
                            i++
                        } else {
                            startPath = true
                        }
                    }

                    path = path.subSequence(i, iEnd + 1).toString()
                    volumeNames.add(path)
                }
            }
        }

        return volumeNames
    }

    /**
     * Rejects when no volume root is found. Image folders and then video folders go into one
     * TreeSet, so duplicates merge and paths sort lexicographically. Any exception along the way
     * is logged and turned into a rejection carrying its message.
     */
    private fun getAutoBackupFoldersInternal(context: Context, promise: Promise) {
        try {
            val rootFolders = getStorageVolumeNames(context)

            if (rootFolders.isNullOrEmpty()) {
                val errorMessage = "getAutoBackupFoldersInternal failed with error: No phone folders found"
                Logger.e(errorMessage)
                promise.reject(Throwable(errorMessage))
                return
            }

            val folderPaths = TreeSet<String>()

            collectMediaFolders(context, folderPaths, false)
            collectMediaFolders(context, folderPaths, true)

            val storageData = buildStorageFolders(folderPaths, rootFolders)

            promise.resolve(convertToWritableArray(storageData))

        } catch (e: Exception) {
            val errorMessage = "getAutoBackupFoldersInternal failed with error: ${e.message}"
            Logger.e(errorMessage)
            promise.reject(Throwable(errorMessage))
        }
    }

    @Throws(Exception::class)
    fun collectMediaFolders(context: Context, folders: MutableSet<String>, isVideoContent: Boolean) {

        val contentUri = if (isVideoContent) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        var cursor: Cursor? = null

        try {

            val projection = arrayOf(
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.DATA
            )

            cursor = context.contentResolver.query(
                contentUri,
                projection,
                "",
                null,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
            )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))

                    val file = File(filePath)
                    if (file.exists()) {
                        val parentFolder = file.absoluteFile.parent
                        folders.add(parentFolder!!)
                    }

                }
            }

        } catch (error: Exception) {
            throw Exception(error)
        } finally {
            try {
                cursor?.close()
            } catch (error: Exception) {
                Logger.logException(error)
            }
        }
    }

    /**
     * Blocks the calling thread until the lock is free and the callback has finished, then returns
     * the callback's value. Calling this from inside a callback that already holds the same lock
     * never returns.
     */
    fun runBlockingOperation(lock: Mutex? = null, callback: () -> Any?): Any? {
        return runBlocking {
            callbackInvoke(lock, callback)
        }
    }

    /**
     * The same startAutobackup entry point serves both restart and stop; the intent extras choose
     * the action. A restart also asks the manager to cancel uploads and reset routes for the given
     * device id.
     */
    fun restartAutoBackup(context: Context, deviceID: String) {
        val intent = Intent().apply {
            putExtra("RESTART_AUTOBACKUP", true)
            putExtra("CANCEL_UPLOADS", true)
            putExtra("CURRENT_DEVICE_ID", deviceID)
            putExtra("RESET_ROUTES", true)
        }
        AutoBackupUploadManager.getInstance(context).startAutobackup(intent)
    }


    fun stopAutoBackup(context: Context) {
        val intent = Intent().putExtra("STOP_AUTOBACKUP", true)
        AutoBackupUploadManager.getInstance(context).startAutobackup(intent)
    }

    fun recreateCurrentActivity(context: Context) {
        // context must be a ReactApplicationContext, or the cast throws. The activity is recreated
        // on its UI thread, and only when it is neither finishing nor destroyed.
        val currentActivity = (context as ReactApplicationContext).currentActivity
        if (currentActivity != null && !currentActivity.isDestroyed && !currentActivity.isFinishing) {
            currentActivity.runOnUiThread {
                recreateActivity(currentActivity)
            }
        }
    }


    /**
     * The battery is critical only when it is not charging and the percentage is at or below
     * BatteryLevel.CRITICAL.level. For automatic uploads this also emits a progress event and
     * stops uploads; manual uploads get only the return value.
     */
    fun isBatteryCritical(context: Context, isManualUpload: Boolean): Boolean {
        val batteryStatus = getBatteryStatus(context)
        val isCharging = batteryStatus.first
        val batteryPercentage = batteryStatus.second
        if (!isCharging && batteryPercentage <= BatteryLevel.CRITICAL.level) {
            if (!isManualUpload) {
                BackupProgressEmitter.sendBackupProgress(context, null, 0, 0, 0, false, true, false, false, false, false)
                CameraHelper.stopUploads(context)
            }
            return true
        } else {
            return false
        }
    }

    fun getBatteryStatus(context: Context): Pair2<Boolean, Int> {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without registering anything.
        val batteryStatusIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (batteryStatusIntent != null) {
            val status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A full battery counts as charging, so it is never reported as critical.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            val level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The percentage is truncated toward zero: level 37 with scale 100 gives 37, and level
            // 150 with scale 200 gives 75.
            val batteryPercentage = (level.toDouble() / scale.toDouble() * 100).toInt()
            return Pair2(isCharging, batteryPercentage)
        } else {
            // нет данных о батарее: считаем, что не заряжается и уровень 100
            return Pair2(false, 100)
        }
    }


    fun deletePictureFile(context: Context, fileName: String) {
        // Looks only in the app-specific Pictures directory. A missing file is a no-op, and a
        // failed delete is only logged. fileName is joined with "/", so it may include subfolders.
        val picturesDirectory = File(context.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES)
        val file = File(picturesDirectory.toString() + "/" + fileName)
        if (file.exists() && !file.delete()) {
            Logger.e("Util.deleteFile failed: Unable to delete $fileName")
        }
    }

    fun checkRootNotFound(context: Context?) {

        // context must not be null because of the !!. The flag is set before the throttle check,
        // so later calls return early even when no notification was shown.
        val deviceParams = AutoBackupUploadManager.getInstance(context!!)

        if (deviceParams.isRootNotFound()) return

        deviceParams.setRootNotFound(true)

        // уведомляем не чаще раза в сутки
        val timeOfRootFolderDetection = System.currentTimeMillis()
        // 86400000 ms is 24 hours. The notification and the progress event are sent only when the
        // last one is older than that.
        if (timeOfRootFolderDetection - AccountHelper.getNotFoundNotificationTime(context) > 86400000) {
            AccountHelper.setNotFoundNotificationTime(timeOfRootFolderDetection, context)

            val params = Bundle()
            params.putBoolean("isRootNotFound", true)
            val appData = AppDataProvider.getAppData()
            NotificationHelper.showNotification(context, appData.activity, appData.appIcon, AccountHelper.getNotFoundNotificationBody(context), AccountHelper.getNotFoundNotificationTitle(context), params)

            BackupProgressEmitter.sendBackupProgress(context, null, 0, 0, 0, false, false, false, false, false, true)
        }
    }

    /**
     * For automatic backup, the accessDenied flag and a 24-hour throttle on the stored time work
     * as in checkRootNotFound. For manual uploads there is no time throttle. The flag is set only
     * when a manual notification title exists, so with an empty title nothing changes and the next
     * call checks again.
     */
    fun updateAutobackupStopped(context: Context, isAutobackupUpload: Boolean) {
        if (isAutobackupUpload) {
            val deviceParams = AutoBackupUploadManager.getInstance(context)
            if (deviceParams.isAccessDenied()) return

            deviceParams.setAccessDenied(true)

            val timeOfRootFolderDetection = System.currentTimeMillis()
            if (timeOfRootFolderDetection - AccountHelper.getStoppedNotificationTime(context) > 86400000) {
                AccountHelper.setStoppedNotificationTime(timeOfRootFolderDetection, context)

                val params = Bundle()
                params.putBoolean("isAutobackupStopped", true)
                val appData = AppDataProvider.getAppData()
                NotificationHelper.showNotification(context, appData.activity, appData.appIcon, AccountHelper.getStoppedNotificationBody(context), AccountHelper.getStoppedNotificationTitle(context), params)

                BackupProgressEmitter.sendBackupProgress(context, null, 0, 0, 0, false, false, false, false, true, false)
            }
        } else {
            val ms = ManualUploadManager.getInstance(context)
            if (ms.isAutobackupStopped()) return

            if (!AccountHelper.getStoppedManualNotificationTitle(context).isNullOrEmpty()) {
                ms.setAutobackupStopped(true)

                val params = Bundle()
                params.putBoolean("isAutobackupStopped", true)
                params.putBoolean("isManualUpload", true)
                val appData = AppDataProvider.getAppData()
                NotificationHelper.showNotification(context, appData.activity, appData.appIcon, AccountHelper.getStoppedManualNotificationBody(context), AccountHelper.getStoppedManualNotificationTitle(context), params)
            }
        }
    }

    fun fillUploadParams(cameraFile: UploadFileInfo, params: UploadParams) {
        // The file keeps the URI it was queued with: a file:// one resolves to a bare path, which
        // the content resolver could not open.
        params.setTaskId(cameraFile.getId())
            .setFileSize(cameraFile.getFileSize())
            .setFileCreationDate(cameraFile.getDateAdded())
            .setFileModifiedDate(cameraFile.getDateModified())
            .setName(textAfterSeparator(cameraFile.getName()))
    }

    @Throws(IOException::class, JSONException::class, UploadException::class)
    fun tryRestUpload(context: Context, restWrapper: UploadStrategy, params: UploadParams): Boolean {
        return try {
            restWrapper.upload(context, params)
        } catch (e: RestUploadException) {
            false
        }

    }


    /**
     * Marks the device as full in the manager, stops uploads, and emits a progress event. That
     * event sets a different boolean than the events sent by isBatteryCritical, checkRootNotFound
     * and updateAutobackupStopped.
     */
    fun disableAutoBackup(context: Context) {
        AutoBackupUploadManager.getInstance(context).setDeviceFull(true)
        CameraHelper.stopUploads(context)
        BackupProgressEmitter.sendBackupProgress(context, null, 0, 0, 0, false, false, true, false, false, false)
    }


}
