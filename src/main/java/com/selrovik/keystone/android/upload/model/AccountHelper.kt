/*
 * Keeps the upload code's account, device, backup and notification settings as single keys in the
 * private SharedPreferences file "AUTO_SETTINGS", with a public getter and setter per key and a
 * private load or save function that does the actual read or commit. Most public accessors pass
 * their load or save function to UploadUtil.runBlockingOperation along with the object's one
 * Mutex, then cast the returned value to the accessor's declared type. setFolders and
 * setEnableBackupProgress write to the file directly, and getAppBackground calls
 * runBlockingOperation without this mutex. Every save edits one key and calls commit(), and every
 * load supplies a fixed default: "" for strings, false for flags and 0 for times.
 */
package com.selrovik.keystone.android.upload.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import kotlinx.coroutines.sync.Mutex
import app.thumbnail.UploadUtil

/**
 * The lint warning about commit() versus apply() is suppressed because every save here calls
 * commit(), which writes synchronously and returns a success flag, where apply() returns nothing.
 */
@SuppressLint("ApplySharedPref")
object AccountHelper {

    /**
     * Casts to non-null String; loadAutoBackupRootFolderId's elvis turns a missing value into "",
     * so a root folder id that was never set reads back as an empty string, and callers have to
     * treat that as unset.
     */
    fun getAutoBackupRootFolderId(context: Context): String =
        UploadUtil.runBlockingOperation(mutex) { loadAutoBackupRootFolderId(context) } as String

    /**
     * Reads ENABLE_BACKUP with a default of false, so backup reads as off until a true value has
     * been committed through setEnableBackup.
     */
    fun getEnableBackup(context: Context): Boolean =
        UploadUtil.runBlockingOperation(mutex) { loadEnableBackup(context) } as Boolean

    /**
     * The save function returns commit()'s Boolean, but this setter returns Unit and never passes
     * it on, so a caller cannot tell whether the write reached disk. The setters below work the
     * same way.
     */
    fun setNotFoundNotificationTitle(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveNotFoundNotificationTitle(context, notFoundNotificationTitle = value) }
    }

    /**
     * loadAutoBackupSessionId applies !! to getString, but because the default is "", an absent
     * AUTOBACKUP_SESSION_ID yields "" and not an exception.
     */
    fun getAutoBackupSessionId(context: Context): String =
        UploadUtil.runBlockingOperation(mutex) { loadAutoBackupSessionId(context) } as String

    /**
     * ENABLE_BACKUP_PROGRESS is read here through runBlockingOperation with mutex, but
     * setEnableBackupProgress writes it without either; both use the same key in the same file.
     */
    fun getEnableBackupProgress(context: Context): Boolean =
        UploadUtil.runBlockingOperation(mutex) { loadEnableBackupProgress(context) } as Boolean

    /**
     * Stored under NOTIFICATION_TITLE_NAME; getNotificationTitleName returns "" until this has run
     * once.
     */
    fun setNotificationTitleName(notificationTitleName: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveNotificationTitleName(context, notificationTitleName = notificationTitleName) }
    }

    /**
     * The return type is nullable, but loadClientId asks getString for a default of "", so an
     * unset client id comes back as "" and not null; a null check alone does not detect a missing
     * value.
     */
    fun getClientId(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadClientId(context) } as String?

    fun getEnableCellular(context: Context): Boolean =
        UploadUtil.runBlockingOperation(mutex) { loadEnableCellular(context) } as Boolean

    /**
     * Replaces any earlier PIP_HASH value; getPipHash returns "" before the first call.
     */
    fun setPipHash(pipHash: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { savePipHash(context, pipHash = pipHash) }
    }

    /**
     * CONFIG_SERVICE_URL, DEVICE_SERVICE_URL and DEVICE_NETWORK_URL are three separate keys, each
     * with its own getter and setter, so writing one never changes the others.
     */
    fun getConfigServiceUrl(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadConfigServiceUrl(context) } as String?

    fun getSumologEnabled(context: Context): Boolean =
        UploadUtil.runBlockingOperation(mutex) { loadSumologEnabled(context) } as Boolean

    /**
     * Goes to STOPPED_MANUAL_NOTIFICATION_BODY, a different key from STOPPED_NOTIFICATION_BODY,
     * which setStoppedNotificationBody writes.
     */
    fun setStoppedManualNotificationBody(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedManualNotificationBody(context, value) }
    }

    /**
     * DEVICE_HASH_SUPPORTED defaults to false, so any read made before setDeviceHashSupported
     * commits a value sees false.
     */
    fun getDeviceHashSupported(context: Context): Boolean =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceHashSupported(context) } as Boolean

    /**
     * Writes APP_BACKGROUND with mutex, while its reader, getAppBackground, calls
     * runBlockingOperation without it, so this write and that read do not go through the same
     * lock.
     */
    fun setAppBackground(value: Boolean, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAppBackground(context, value) }
    }

    fun setStoppedManualNotificationTitle(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedManualNotificationTitle(context, value) }
    }

    /**
     * Returns "" and not null when DEVICE_IDENTIFIER has never been written through
     * setDeviceIdentifier.
     */
    fun getDeviceIdentifier(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceIdentifier(context) } as String?

    fun setAppBuildNumber(appBuild: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAppBuildNumber(context, appBuild = appBuild) }
    }

    /**
     * Companion of setStoppedNotificationTitle, setStoppedNotificationOk and
     * setStoppedNotificationTime; each writes its own key, so a caller updating the whole
     * notification has to call every setter it needs.
     */
    fun setStoppedNotificationBody(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedNotificationBody(context, value) }
    }

    fun getDeviceModel(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceModel(context) } as String?

    fun setAppVersionNumber(appVer: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAppVersionNumber(context, appVer = appVer) }
    }

    /**
     * Stored under STOPPED_NOTIFICATION_OK and read back by getStoppedNotificationOk, with "" when
     * absent.
     */
    fun setStoppedNotificationOk(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedNotificationOk(context, value) }
    }

    fun getDeviceNetworkUrl(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceNetworkUrl(context) } as String?

    fun setAuthDomain(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAuthDomain(context, authDomain = value) }
    }

    /**
     * Stored as a Long under STOPPED_NOTIFICATION_TIME with no conversion, so the unit is whatever
     * the caller passes; getStoppedNotificationTime gives 0 when nothing is stored.
     */
    fun setStoppedNotificationTime(value: Long, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedNotificationTime(context, value) }
    }

    fun getDeviceOs(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceOs(context) } as String?

    fun setAutoBackupDeviceId(deviceId: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAutoBackupDeviceId(context, autoBackupDeviceId = deviceId) }
    }

    fun setStoppedNotificationTitle(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveStoppedNotificationTitle(context, value) }
    }

    /**
     * Reads DEVICE_SERVICE_URL, which is written only through setDeviceServiceUrl.
     */
    fun getDeviceServiceUrl(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadDeviceServiceUrl(context) } as String?

    fun setFolders(context: Context, folders: List<Any>) {
        // filterIsInstance keeps only the String elements. For example, listOf("DCIM", 7,
        // "Camera") becomes "DCIM,Camera". A non-empty list that holds no strings, such as
        // listOf(7), joins to "" and later loads as null, the same as an empty list.
        val folderStr: String = if (folders.isNotEmpty()) {
            TextUtils.join(",", folders.filterIsInstance<String>())
        } else {
            ""
        }
        // Opens AUTO_SETTINGS directly rather than through runBlockingOperation, so this write
        // does not take the mutex that getFolders passes when it reads FOLDERS.
        val editor = context.getSharedPreferences(
            "AUTO_SETTINGS",
            Context.MODE_PRIVATE
        ).edit()
        // "," is the only separator and nothing is escaped, so a folder named "a,b" comes back
        // from loadFolders as two entries, "a" and "b". The result of commit() is dropped.
        editor.putString("FOLDERS", folderStr).commit()
    }

    fun setSumologEnabled(value: Boolean, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveSumologEnabled(context, value) }
    }

    /**
     * Read back by getAutoBackupRootFolderId, which uses "" to stand for unset.
     */
    fun setAutoBackupRootFolderId(rootFolderId: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAutoBackupRootFolderId(context, autoBackupRootFolderId = rootFolderId) }
    }

    /**
     * As with getAutoBackupDeviceId, the loader's elvis means a String always comes back for the
     * non-null cast, even if getString yields null.
     */
    fun getManualUploadDeviceId(context: Context): String =
        UploadUtil.runBlockingOperation(mutex) { loadManualUploadDeviceId(context) } as String

    fun setSystemVersion(sysVer: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveSystemVersion(context, systemVersion = sysVer) }
    }

    /**
     * Writes AUTOBACKUP_SESSION_ID, the key that getAutoBackupSessionId reads through a loader
     * using !!.
     */
    fun setAutoBackupSessionId(sessionId: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveAutoBackupSessionId(context, autoBackupSessionId = sessionId) }
    }

    /**
     * Reads MANUFACTURER, which setManufacturer writes; the value is "" until then.
     */
    fun getManufacturer(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadManufacturer(context) } as String?

    fun setUserId(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveUserId(context, userId = value) }
    }

    /**
     * Written by saveClientId and read by loadClientId under the same literal "CLIENT_ID"; if
     * either key string is changed without the other, reads fall back to the "" default.
     */
    fun setClientId(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveClientId(context, clientId = value) }
    }

    /**
     * Like the other notification text getters, returns "" when NOT_FOUND_NOTIFICATION_BODY is
     * absent.
     */
    fun getNotFoundNotificationBody(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadNotFoundNotificationBody(context) } as String?

    fun setConfigServiceUrl(configURL: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveConfigServiceUrl(context, configServiceUrl = configURL) }
    }

    /**
     * Cast to non-null Long; loadNotFoundNotificationTime returns getLong's primitive with a
     * default of 0, so a time that was never recorded reads as 0.
     */
    fun getNotFoundNotificationTime(context: Context): Long =
        UploadUtil.runBlockingOperation(mutex) { loadNotFoundNotificationTime(context) } as Long

    fun setDeviceHashSupported(value: Boolean, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveDeviceHashSupported(context, value) }
    }

    /**
     * Reads NOT_FOUND_NOTIFICATION_TITLE, written by setNotFoundNotificationTitle near the top of
     * the object.
     */
    fun getNotFoundNotificationTitle(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadNotFoundNotificationTitle(context) } as String?

    fun setDeviceIdentifier(deviceId: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveDeviceIdentifier(context, deviceIdentifier = deviceId) }
    }

    /**
     * Returns "" until setNotificationTitleName has committed a name.
     */
    fun getNotificationTitleName(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadNotificationTitleName(context) } as String?

    fun setDeviceModel(model: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveDeviceModel(context, model = model) }
    }

    /**
     * Returns "" until setPipHash has committed a value.
     */
    fun getPipHash(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadPipHash(context) } as String?

    fun setDeviceNetworkUrl(configURL: String, context: Context) {
        // The configURL argument is stored under DEVICE_NETWORK_URL; CONFIG_SERVICE_URL is written
        // only by setConfigServiceUrl.
        UploadUtil.runBlockingOperation(mutex) { saveDeviceNetworkUrl(context, configServiceUrl = configURL) }
    }

    /**
     * Reads STOPPED_MANUAL_NOTIFICATION_BODY, kept apart from the non-manual stopped body.
     */
    fun getStoppedManualNotificationBody(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedManualNotificationBody(context) } as String?

    fun setDeviceOs(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveDeviceOs(context, value) }
    }

    /**
     * Reads STOPPED_MANUAL_NOTIFICATION_TITLE, kept apart from STOPPED_NOTIFICATION_TITLE.
     */
    fun getStoppedManualNotificationTitle(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedManualNotificationTitle(context) } as String?

    fun setDeviceServiceUrl(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveDeviceServiceUrl(context, value) }
    }

    fun getStoppedNotificationBody(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedNotificationBody(context) } as String?

    fun setEnableBackup(value: Boolean, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveEnableBackup(context, value) }
    }

    /**
     * Reads STOPPED_NOTIFICATION_OK, with "" as the default.
     */
    fun getStoppedNotificationOk(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedNotificationOk(context) } as String?

    fun setEnableBackupProgress(value: Boolean, context: Context) {
        // Unlike the neighbouring setters, this builds and commits the edit inline on the caller's
        // thread, without runBlockingOperation or mutex, and throws away the Boolean from
        // commit().
        context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putBoolean("ENABLE_BACKUP_PROGRESS", value)
            .commit()
    }

    fun getAppBuildNumber(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadAppBuildNumber(context) } as String?

    fun getStoppedNotificationTime(context: Context): Long =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedNotificationTime(context) } as Long

    fun setEnableCellular(value: Boolean, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveEnableCellular(context, value) }
    }

    /**
     * Reads APP_VERSION_NUMBER, kept separate from APP_BUILD_NUMBER, which getAppBuildNumber
     * reads.
     */
    fun getAppVersionNumber(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadAppVersionNumber(context) } as String?

    fun getStoppedNotificationTitle(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadStoppedNotificationTitle(context) } as String?

    fun setManualUploadDeviceId(deviceId: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveManualUploadDeviceId(context, manualUploadDeviceId = deviceId) }
    }

    /**
     * Reads AUTH_DOMAIN; "" means setAuthDomain has never run.
     */
    fun getAuthDomain(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadAuthDomain(context) } as String?

    fun getSystemVersion(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadSystemVersion(context) } as String?

    fun setManufacturer(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveManufacturer(context, value) }
    }

    /**
     * Uses the same "" fallback as getManualUploadDeviceId, but the automatic and manual device
     * ids are stored under different keys, AUTOBACKUP_DEVICE_ID and MANUAL_UPLOAD_DEVICE_ID.
     */
    fun getAutoBackupDeviceId(context: Context): String =
        UploadUtil.runBlockingOperation(mutex) { loadAutoBackupDeviceId(context) } as String

    /**
     * Returns "" when USER_ID is absent, so an empty id and a missing one look the same.
     */
    fun getUserId(context: Context): String? =
        UploadUtil.runBlockingOperation(mutex) { loadUserId(context) } as String?

    fun setNotFoundNotificationBody(value: String, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveNotFoundNotificationBody(context, value) }
    }

    /**
     * Returns null when FOLDERS is either absent or stored as "", and otherwise the comma-split
     * array; for example, "DCIM,Camera" gives ["DCIM", "Camera"].
     */
    @Suppress("UNCHECKED_CAST")
    fun getFolders(context: Context): Array<String>? =
        UploadUtil.runBlockingOperation(mutex) { loadFolders(context) } as Array<String>?

    // Uses the default lock of runBlockingOperation instead of this object's mutex.
    fun getAppBackground(context: Context): Boolean =
        UploadUtil.runBlockingOperation { loadAppBackground(context) } as Boolean

    /**
     * Stored under NOT_FOUND_NOTIFICATION_TIME, apart from STOPPED_NOTIFICATION_TIME, so the two
     * timestamps never overwrite each other.
     */
    fun setNotFoundNotificationTime(value: Long, context: Context) {
        UploadUtil.runBlockingOperation(mutex) { saveNotFoundNotificationTime(context, value) }
    }

    /**
     * Each private save opens AUTO_SETTINGS with MODE_PRIVATE, makes a new editor, puts one key
     * and commits, returning commit()'s success flag.
     */
    private fun saveClientId(context: Context, clientId: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("CLIENT_ID", clientId).commit()
    }

    private fun loadFolders(context: Context): Array<String>? {
        // With the "" default, an absent key and a stored empty string both reach the isEmpty
        // branch below.
        val foldersSharedPreferences = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("FOLDERS", "")!!
        // Testing isEmpty first turns the "no folders" case into null, so callers never receive an
        // array built from an empty string.
        return if (foldersSharedPreferences.isEmpty()) null else TextUtils.split(
            foldersSharedPreferences,
            ","
        )
    }

    /**
     * Every string loader passes "" as the getString default, so a key that was never written
     * reads as "".
     */
    private fun loadUserId(context: Context): String? {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("USER_ID", "")
    }

    /**
     * The elvis makes the return type non-null, which the getter's cast to String relies on.
     */
    private fun loadAutoBackupDeviceId(context: Context): String {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("AUTOBACKUP_DEVICE_ID", "") ?: ""
    }

    private fun loadManufacturer(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("MANUFACTURER", "")
    }

    private fun loadSystemVersion(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("SYSTEM_VERSION", "")
    }

    private fun loadAuthDomain(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("AUTH_DOMAIN", "")
    }

    private fun loadManualUploadDeviceId(context: Context): String {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("MANUAL_UPLOAD_DEVICE_ID", "") ?: ""
    }

    private fun loadStoppedNotificationTitle(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("STOPPED_NOTIFICATION_TITLE", "")
    }

    private fun loadAppVersionNumber(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("APP_VERSION_NUMBER", "")
    }

    /**
     * getLong throws ClassCastException if the key holds a value of another type, so
     * STOPPED_NOTIFICATION_TIME must only ever be written with putLong, as
     * saveStoppedNotificationTime does.
     */
    private fun loadStoppedNotificationTime(context: Context): Long {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getLong("STOPPED_NOTIFICATION_TIME", 0)
    }

    private fun loadAppBuildNumber(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("APP_BUILD_NUMBER", "")
    }

    private fun loadStoppedNotificationOk(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("STOPPED_NOTIFICATION_OK", "")
    }

    /**
     * Its only writer is setEnableBackupProgress, which commits directly and not through a private
     * save function.
     */
    private fun loadEnableBackupProgress(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("ENABLE_BACKUP_PROGRESS", false)
    }

    private fun loadStoppedNotificationBody(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("STOPPED_NOTIFICATION_BODY", "")
    }

    private fun loadEnableBackup(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("ENABLE_BACKUP", false)
    }

    private fun loadDeviceServiceUrl(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("DEVICE_SERVICE_URL", "")
    }

    private fun loadDeviceOs(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("DEVICE_OS", "")
    }

    private fun loadDeviceNetworkUrl(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("DEVICE_NETWORK_URL", "")
    }

    private fun loadDeviceModel(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("DEVICE_MODEL", "")
    }

    private fun loadDeviceIdentifier(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("DEVICE_IDENTIFIER", "")
    }

    private fun loadNotificationTitleName(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("NOTIFICATION_TITLE_NAME", "")
    }

    private fun loadNotFoundNotificationTitle(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("NOT_FOUND_NOTIFICATION_TITLE", "")
    }

    /**
     * Same type rule as the stopped time: getLong throws if NOT_FOUND_NOTIFICATION_TIME holds a
     * non-long, and saveNotFoundNotificationTime uses putLong.
     */
    private fun loadNotFoundNotificationTime(context: Context): Long {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getLong("NOT_FOUND_NOTIFICATION_TIME", 0)
    }

    private fun loadNotFoundNotificationBody(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("NOT_FOUND_NOTIFICATION_BODY", "")
    }

    /**
     * getBoolean likewise throws ClassCastException if DEVICE_HASH_SUPPORTED was stored with a
     * different type.
     */
    private fun loadDeviceHashSupported(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("DEVICE_HASH_SUPPORTED", false)
    }

    private fun loadConfigServiceUrl(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("CONFIG_SERVICE_URL", "")
    }

    private fun loadAppBackground(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("APP_BACKGROUND", false)
    }

    private fun loadEnableCellular(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("ENABLE_CELLULAR", false)
    }

    private fun loadClientId(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("CLIENT_ID", "")
    }

    private fun loadStoppedManualNotificationTitle(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("STOPPED_MANUAL_NOTIFICATION_TITLE", "")
    }

    private fun loadPipHash(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("PIP_HASH", "")
    }

    private fun loadSumologEnabled(context: Context): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getBoolean("SUMOLOG_ENABLED", false)
    }

    /**
     * !! throws NullPointerException only if getString returns null; for an absent key it returns
     * the "" default, so !! does not fire then.
     */
    private fun loadAutoBackupSessionId(context: Context): String {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("AUTOBACKUP_SESSION_ID", "")!!
    }

    private fun loadStoppedManualNotificationBody(context: Context): String? {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("STOPPED_MANUAL_NOTIFICATION_BODY", "")
    }

    private fun loadAutoBackupRootFolderId(context: Context): String {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .getString("AUTOBACKUP_ROOT_FOLDER_ID", "") ?: ""
    }

    /**
     * Writes with a named editor in two steps; the result is the same as the chained saves: one
     * putString and one commit.
     */
    private fun saveStoppedManualNotificationTitle(
        context: Context,
        stoppedManualNotificationTitle: String
    ): Boolean {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
        return editor.putString("STOPPED_MANUAL_NOTIFICATION_TITLE", stoppedManualNotificationTitle)
            .commit()
    }

    private fun saveNotFoundNotificationTitle(
        context: Context,
        notFoundNotificationTitle: String
    ): Boolean {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
        return editor.putString("NOT_FOUND_NOTIFICATION_TITLE", notFoundNotificationTitle).commit()
    }

    private fun saveUserId(context: Context, userId: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("USER_ID", userId).commit()
    }

    private fun saveStoppedNotificationTitle(
        context: Context,
        stoppedNotificationTitle: String
    ): Boolean {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
        return editor.putString("STOPPED_NOTIFICATION_TITLE", stoppedNotificationTitle).commit()
    }

    private fun saveManualUploadDeviceId(
        context: Context,
        manualUploadDeviceId: String
    ): Boolean {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
        return editor.putString("MANUAL_UPLOAD_DEVICE_ID", manualUploadDeviceId).commit()
    }

    private fun saveAuthDomain(context: Context, authDomain: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("AUTH_DOMAIN", authDomain)
            .commit()
    }

    private fun saveSystemVersion(context: Context, systemVersion: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("SYSTEM_VERSION", systemVersion)
            .commit()
    }

    private fun saveManufacturer(context: Context, manufacturer: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("MANUFACTURER", manufacturer)
            .commit()
    }

    private fun saveAutoBackupDeviceId(context: Context, autoBackupDeviceId: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("AUTOBACKUP_DEVICE_ID", autoBackupDeviceId)
            .commit()
    }

    private fun saveEnableBackup(context: Context, enableBackup: Boolean): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putBoolean("ENABLE_BACKUP", enableBackup)
            .commit()
    }

    /**
     * Puts STOPPED_NOTIFICATION_BODY; the matching loader reads the same literal with a default of
     * "".
     */
    private fun saveStoppedNotificationBody(context: Context, stoppedNotificationBody: String): Boolean {
        val editor: SharedPreferences.Editor = context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
        return editor.putString("STOPPED_NOTIFICATION_BODY", stoppedNotificationBody).commit()
    }

    private fun saveDeviceServiceUrl(context: Context, deviceServiceUrl: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_SERVICE_URL", deviceServiceUrl)
            .commit()
    }

    private fun saveDeviceOs(context: Context, deviceOs: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_OS", deviceOs)
            .commit()
    }

    /**
     * The parameter named configServiceUrl is written under DEVICE_NETWORK_URL.
     */
    private fun saveDeviceNetworkUrl(context: Context, configServiceUrl: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_NETWORK_URL", configServiceUrl)
            .commit()
    }

    private fun saveDeviceModel(context: Context, model: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_MODEL", model)
            .commit()
    }

    private fun saveDeviceIdentifier(context: Context, deviceIdentifier: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_IDENTIFIER", deviceIdentifier)
            .commit()
    }

    private fun saveNotificationTitleName(context: Context, notificationTitleName: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("NOTIFICATION_TITLE_NAME", notificationTitleName)
            .commit()
    }

    /**
     * NOT_FOUND_NOTIFICATION_TIME has to stay a long; this putLong and the loader's getLong must
     * agree.
     */
    private fun saveNotFoundNotificationTime(context: Context, notFoundNotificationTime: Long): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putLong("NOT_FOUND_NOTIFICATION_TIME", notFoundNotificationTime)
            .commit()
    }

    private fun saveNotFoundNotificationBody(context: Context, notFoundNotificationBody: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("NOT_FOUND_NOTIFICATION_BODY", notFoundNotificationBody)
            .commit()
    }

    private fun saveDeviceHashSupported(context: Context, deviceHashSupported: Boolean): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putBoolean("DEVICE_HASH_SUPPORTED", deviceHashSupported)
            .commit()
    }

    private fun saveConfigServiceUrl(context: Context, configServiceUrl: String): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putString("CONFIG_SERVICE_URL", configServiceUrl)
            .commit()
    }

    /**
     * Its caller, setAppBackground, passes mutex, but the matching loader is reached through
     * runBlockingOperation without it.
     */
    private fun saveAppBackground(context: Context, appBackground: Boolean): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putBoolean("APP_BACKGROUND", appBackground)
            .commit()
    }

    private fun saveEnableCellular(context: Context, enableCellular: Boolean): Boolean {
        return context
            .getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE).edit()
            .putBoolean("ENABLE_CELLULAR", enableCellular)
            .commit()
    }

    /**
     * SUMOLOG_ENABLED is a Boolean key; loadSumologEnabled reads it with getBoolean and a default
     * of false.
     */
    private fun saveSumologEnabled(context: Context, sumologEnabled: Boolean): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putBoolean("SUMOLOG_ENABLED", sumologEnabled).commit()
    }

    private fun savePipHash(context: Context, pipHash: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("PIP_HASH", pipHash).commit()
    }

    private fun saveAutoBackupSessionId(context: Context, autoBackupSessionId: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("AUTOBACKUP_SESSION_ID", autoBackupSessionId).commit()
    }

    private fun saveAutoBackupRootFolderId(context: Context, autoBackupRootFolderId: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit()
            .putString("AUTOBACKUP_ROOT_FOLDER_ID", autoBackupRootFolderId).commit()
    }

    private fun saveAppBuildNumber(context: Context, appBuild: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("APP_BUILD_NUMBER", appBuild).commit()
    }

    private fun saveAppVersionNumber(context: Context, appVer: String): Boolean {
        return context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            .edit().putString("APP_VERSION_NUMBER", appVer).commit()
    }

    private fun saveStoppedNotificationOk(context: Context, stoppedNotificationOk: String): Boolean {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(
            "AUTO_SETTINGS", Context.MODE_PRIVATE
        ).edit()
        return editor.putString("STOPPED_NOTIFICATION_OK", stoppedNotificationOk).commit()
    }

    private fun saveStoppedNotificationTime(context: Context, stoppedNotificationTime: Long): Boolean {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(
            "AUTO_SETTINGS", Context.MODE_PRIVATE
        ).edit()
        return editor.putLong("STOPPED_NOTIFICATION_TIME", stoppedNotificationTime).commit()
    }

    /**
     * The Context parameter named className is used only to open AUTO_SETTINGS.
     */
    private fun saveStoppedManualNotificationBody(className: Context,
            stoppedManualNotificationBody: String
    ): Boolean {
        val editor: SharedPreferences.Editor = className.getSharedPreferences(
            "AUTO_SETTINGS", Context.MODE_PRIVATE
        ).edit()
        return editor.putString("STOPPED_MANUAL_NOTIFICATION_BODY", stoppedManualNotificationBody)
            .commit()
    }

    /**
     * This is the one Mutex that every accessor naming mutex passes to runBlockingOperation, so
     * whatever ordering that call gives applies across all of them. Because kotlinx.coroutines
     * Mutex is not reentrant, a block run while it is held must not call back into an accessor
     * that passes the same mutex. The property is set when the object is initialised, before any
     * accessor can run.
     */
    private var mutex = Mutex()
}
