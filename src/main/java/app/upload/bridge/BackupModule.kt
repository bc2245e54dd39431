/*
 * Bridges calls from the React Native layer to stored account settings and to the upload
 * singletons. Setters write through AccountHelper, or TokenStore for the refresh token. Actions go
 * to AutoBackupUploadManager, ManualUploadManager, UploadRouteManager, UploadUtil and
 * FileHashHelper, all keyed on appContext, so every method shares state through those stores
 * rather than through fields here. Query methods pass the caller's Promise on unchanged.
 */
package app.upload.bridge

import app.auth0.TokenStore
import camera.CameraHelper
import app.route.UploadRouteManager
import app.thumbnail.FileHashHelper
import app.thumbnail.UploadUtil
import app.upload.AutoBackupUploadManager
import app.upload.ManualUploadManager

import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.selrovik.keystone.android.upload.model.AccountHelper

/**
 * Backup and upload operations backed by the stored account settings.
 */
class BackupModule(private val appContext: Context) {

    /**
     * Enabling starts auto backup through an Intent flagged START_AUTOBACKUP. Disabling clears the
     * manager's remote folder id and its access-denied and root-not-found flags, resets camera
     * state and stops auto backup.
     */
    fun setBackupEnabled(enabled: Boolean) {
        AccountHelper.setEnableBackup(enabled, appContext)
        // Runs in both branches, so turning backup off still leaves progress reporting switched
        // on.
        AccountHelper.setEnableBackupProgress(true, appContext)

        if (enabled) {
            // The Intent carries only the extra, with no action or component, and is handed
            // straight to the manager.
            Intent().putExtra("START_AUTOBACKUP", true).let {
                AutoBackupUploadManager.getInstance(appContext).startAutobackup(it)
            }
        }else{
            // Clearing the cached folder id and error flags here means a later enable does not
            // begin with a stale access-denied or root-not-found state.
            val manager: AutoBackupUploadManager = AutoBackupUploadManager.getInstance(appContext)
            manager.clearRemoteFolderId()
            manager.setAccessDenied(false)
            manager.setRootNotFound(false)
            CameraHelper.resetState(appContext)
            clearDeviceState()
        }
    }

    /**
     * Saves the account configuration and the device information.
     * @param map Configuration values
     * @param deviceInfo Device details
     */
    fun saveConfig(map: ReadableMap, deviceInfo: ReadableMap) {
        // Each string key is written only when getString returns non-null, so a null value keeps
        // whatever was stored before.
        map.getString("auth0Domain")?.let { AccountHelper.setAuthDomain(it, appContext) }
        map.getString("clientId")?.let { AccountHelper.setClientId(it, appContext) }
        map.getString("userID")?.let { AccountHelper.setUserId(it, appContext) }
        map.getString("deviceServiceUrl")?.let { AccountHelper.setDeviceServiceUrl(it, appContext) }
        // The refresh token goes to TokenStore, which resetSettings clears separately.
        map.getString("refreshToken")?.let { TokenStore.setRefreshToken(it, appContext) }
        map.getString("configServiceUrl")?.let { AccountHelper.setConfigServiceUrl(it, appContext) }
        map.getString("deviceNetworkUrl")?.let { AccountHelper.setDeviceNetworkUrl(it, appContext) }
        // Unlike the string keys, this flag is written on every call.
        AccountHelper.setDeviceHashSupported(map.getBoolean("isDeviceHashSupported"), appContext)

        deviceInfo.getString("uniqueId")?.let { AccountHelper.setDeviceIdentifier(it, appContext) }
        deviceInfo.getString("manufacturer")?.let { AccountHelper.setManufacturer(it, appContext) }
        deviceInfo.getString("model")?.let { AccountHelper.setDeviceModel(it, appContext) }
        deviceInfo.getString("deviceOs")?.let { AccountHelper.setDeviceOs(it, appContext) }
        deviceInfo.getString("systemVersion")?.let { AccountHelper.setSystemVersion(it, appContext) }
        // getInt returns a primitive with no null result, so the key is checked first. The number
        // is stored as its decimal text, for example 42 becomes "42".
        if (deviceInfo.hasKey("buildNumber") && !deviceInfo.isNull("buildNumber")) {
            AccountHelper.setAppBuildNumber(deviceInfo.getInt("buildNumber").toString(), appContext)
        }
        deviceInfo.getString("appVersion")?.let { AccountHelper.setAppVersionNumber(it, appContext) }
    }

    /**
     * Stops auto backup first, then blanks account fields to "", false or 0 and resets both route
     * settings. It finishes by clearing the token store. configServiceUrl, deviceNetworkUrl and
     * the device details saved by saveConfig are not reset here.
     */
    fun resetSettings(){
        clearDeviceState()
        AccountHelper.setEnableBackup(false, appContext)
        AccountHelper.setAuthDomain("", appContext)
        AccountHelper.setClientId("", appContext)
        AccountHelper.setUserId("", appContext)
        AccountHelper.setDeviceServiceUrl("", appContext)
        AccountHelper.setEnableCellular(false, appContext)
        AccountHelper.setUserId("", appContext)
        AccountHelper.setAutoBackupRootFolderId("", appContext)
        AccountHelper.setAutoBackupDeviceId("", appContext)
        AccountHelper.setManualUploadDeviceId("", appContext)
        AccountHelper.setStoppedNotificationTime(0, appContext)
        AccountHelper.setNotFoundNotificationTime(0, appContext)
        val routeManager = UploadRouteManager.getInstance(appContext)
        // Resets with first argument true, then false. setManualUploadDeviceId repeats the (false,
        // true) call.
        routeManager.resetSettingsFor(true, true)
        routeManager.resetSettingsFor(false, true)
        TokenStore.clear(appContext)
    }


    fun recreateCurrentActivity() {
        UploadUtil.recreateCurrentActivity(appContext)
    }


    fun setSumoLogEnabled(enabled: Boolean){
        AccountHelper.setSumologEnabled(enabled, appContext)
    }

    /**
     * Stores the flag as the backup progress setting.
     * @param enabled value to store
     */
    fun setBackupProgressEnabled(enabled: Boolean) {
        AccountHelper.setEnableBackupProgress(enabled, appContext)
    }

    /**
     * Sets cellular backup permission.
     * @param enabled true to allow backup over cellular data
     */
    fun setCellularAllowed(enabled: Boolean) {
        AccountHelper.setEnableCellular(enabled, appContext)
    }

    fun getStorageInfo(promise: Promise) {
        UploadUtil.getStorageInfo(appContext, promise)
    }

    /**
     * Restarts auto backup when it is enabled.
     */
    fun restartAutoBackup(){
        // This is a no-op while backup is disabled. The extra is RESTART_AUTOBACKUP rather than
        // the START_AUTOBACKUP used by setBackupEnabled.
        if(AccountHelper.getEnableBackup(appContext)) {
            Intent().putExtra("RESTART_AUTOBACKUP", true).let {
                AutoBackupUploadManager.getInstance(appContext).startAutobackup(it)
            }
        }
    }

    /**
     * Stores whether the app is in the background.
     * @param background true when the app is in the background
     */
    fun setAppBackground(background: Boolean) {
        AccountHelper.setAppBackground(background, appContext)
    }


    fun registerDevice(deviceId: String, rootFolderId: String) {
        // The old id must be read before it is overwritten on the next line, because the restart
        // decision below compares against it.
        val previousDeviceId = AccountHelper.getAutoBackupDeviceId(appContext)

        AccountHelper.setAutoBackupDeviceId(deviceId, appContext)

        AccountHelper.setAutoBackupRootFolderId(rootFolderId, appContext)

        // Zeroing both notification times, as resetSettings also does, ties them to the newly
        // registered device.
        AccountHelper.setStoppedNotificationTime(0, appContext)
        AccountHelper.setNotFoundNotificationTime(0, appContext)

        val hasAutobackupStarted = AccountHelper.getEnableBackup(appContext)

        // The comparison ignores case, so "ABC" and "abc" count as the same device and do not
        // trigger a restart.
        val autobackupDevIdChanged = !deviceId.equals(previousDeviceId, ignoreCase = true)

        // True when UploadUtil does not treat rootFolderId as a root path.
        val rootIsValid = UploadUtil.isRootPath(rootFolderId).not()

        // && binds tighter than ||, so a restart happens when backup is enabled and the id
        // changed, or whenever the folder is not a root path. With backup off, the same id and a
        // non-root folder, it restarts. With backup on, the same id and a root path, it does not.
        if (hasAutobackupStarted && autobackupDevIdChanged || rootIsValid)
            UploadUtil.restartAutoBackup(appContext, deviceId)
    }

    fun setCameraFolders(cameraBackUpFolders: ReadableArray){
        // The JS array is converted to an ArrayList before it is stored.
        AccountHelper.setFolders(appContext, cameraBackUpFolders.toArrayList())
    }

    fun setManualUploadDeviceId(deviceId: String){
        AccountHelper.setManualUploadDeviceId(deviceId, appContext)
        // Storing a new manual-upload id also resets the route settings for false, with second
        // argument true.
        UploadRouteManager.getInstance(appContext).resetSettingsFor(false, true)
    }

    @Throws(InterruptedException::class)
    fun uploadFiles(files: ReadableArray) {
        ManualUploadManager.getInstance(appContext).addAll(files)
    }


    fun getFileList(promise: Promise) {
        ManualUploadManager.getInstance(appContext).getUploadItems(promise)
    }


    fun getUploadStatus(promise: Promise) {
        AutoBackupUploadManager.getInstance(appContext).getStatus(appContext, promise)
    }

    fun getAutoBackupFolders(promise: Promise) {
        UploadUtil.getAutoBackupFolders(appContext, promise)
    }

    /**
     * The count is read before clearDevice, so the return value is the number of jobs the
     * manual-upload device had when it was cancelled.
     */
    fun cancelAllUploads(): Int{
        val manualMgr = ManualUploadManager.getInstance(appContext)
        val deviceId = AccountHelper.getManualUploadDeviceId(appContext)
        val ret =
            manualMgr.getJobCount(deviceId)

        manualMgr.clearDevice(false, deviceId)
        return ret
    }

    fun removeFiles(fileIds: ReadableArray) {
        ManualUploadManager.getInstance(appContext).cancelUpload(fileIds)
    }

    fun lookupFileByHash(hash: String, promise: Promise) {
        // Every lookup passes isVideo = true, whatever the hash refers to.
        FileHashHelper.getFileByHash(appContext, hash = hash, isVideo = true, promise)
    }

    fun saveNotificationStrings(map: ReadableMap){

        // run makes the map the receiver. Each key is stored only when its value is non-null, as
        // in saveConfig.
        map.run {
            getString("notificationTitle")?.let { AccountHelper.setNotificationTitleName(it, appContext) }
            getString("stoppedNotificationTitle")?.let { AccountHelper.setStoppedNotificationTitle(it, appContext) }
            getString("stoppedNotificationBody")?.let { AccountHelper.setStoppedNotificationBody(it, appContext) }
            getString("stoppedManualNotificationTitle")?.let { AccountHelper.setStoppedManualNotificationTitle(it, appContext) }
            getString("stoppedManualNotificationBody")?.let { AccountHelper.setStoppedManualNotificationBody(it, appContext) }
            getString("stoppedNotificationOk")?.let { AccountHelper.setStoppedNotificationOk(it, appContext) }
            getString("rootNotFoundNotificationTitle")?.let { AccountHelper.setNotFoundNotificationTitle(it, appContext) }
            getString("rootNotFoundNotificationBody")?.let { AccountHelper.setNotFoundNotificationBody(it, appContext) }
        }
    }

    /**
     * Used by both setBackupEnabled(false) and resetSettings. Its only effect is stopping auto
     * backup.
     */
    private fun clearDeviceState() {
        UploadUtil.stopAutoBackup(appContext)
    }

}
