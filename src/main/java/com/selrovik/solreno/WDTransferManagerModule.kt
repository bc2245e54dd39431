/*
 * Exposes the WDTransferManager native module to React Native by forwarding spec methods to a
 * BackupModule built from the same context. Calls that return data pass their Promise through for
 * BackupModule to resolve. The module also listens to host lifecycle events and turns resume,
 * pause and destroy into BackupModule's app-in-background flag.
 */
package com.selrovik.solreno

import app.upload.bridge.BackupModule
import app.upload.bridge.BackupProgressEmitter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.solreno.wdt.NativeWDTransferManagerSpec

@ReactModule(name = WDTransferManagerModule.NAME)
class WDTransferManagerModule(context: ReactApplicationContext) : NativeWDTransferManagerSpec(context), LifecycleEventListener {

    /**
     * Every forwarded call goes to this one BackupModule instance, created with the module's own
     * context.
     */
    private val bridge = BackupModule(context)

    /**
     * Hands the context to BackupProgressEmitter and subscribes to host lifecycle events as soon
     * as the module is constructed.
     */
    init {
        BackupProgressEmitter.setReactContext(context)
        context.addLifecycleEventListener(this)
    }

    override fun getAutoBackupFolders(promise: Promise) {
        bridge.getAutoBackupFolders(promise)
    }

    /**
     * The spec's auto-backup folders are set through BackupModule's camera folders call.
     */
    override fun setAutoBackupFolders(cameraBackUpFolders: ReadableArray) {
        bridge.setCameraFolders(cameraBackUpFolders)
    }

    override fun setUploadFiles(files: ReadableArray) {
        bridge.uploadFiles(files)
    }

    override fun enableAutoBackupProgress(value: Boolean) {
        bridge.setBackupProgressEnabled(value)
    }

    override fun setManualUploadDeviceId(deviceId: String?) {
        // A null deviceId from JS is passed on as an empty string.
        bridge.setManualUploadDeviceId(deviceId?: "")
    }

    override fun removeListeners(count: Double) {
    }

    override fun cancelAllUploads() {
        bridge.cancelAllUploads()
    }

    override fun cancelUpload(fileIds: ReadableArray) {
        // Cancelling uploads removes the files with the given ids from BackupModule.
        bridge.removeFiles(fileIds)
    }

    override fun clearCache() {
    }

    override fun getBackupProgress(promise: Promise) {
        bridge.getUploadStatus(promise)
    }

    override fun getConnectionInfo(promise: Promise) {
        // Resolves at once with a new empty map, without consulting BackupModule.
        promise.resolve(Arguments.createMap())
    }

    override fun setNotificationOptions(map: ReadableMap) {
        bridge.saveNotificationStrings(map)
    }

    override fun toggleBackupPaused(paused: Boolean) {
    }

    override fun toggleCameraRollBackup(enabled: Boolean) {
        bridge.setBackupEnabled(enabled)
    }

    override fun toggleUseCellularDataForBackup(enabled: Boolean) {
        bridge.setCellularAllowed(enabled)
    }

    override fun getAnalyticsInfo(promise: Promise) {
        // Analytics info is answered with BackupModule's storage info.
        bridge.getStorageInfo(promise)
    }

    override fun toggleSumoLogEnabled(enabled: Boolean) {
        bridge.setSumoLogEnabled(enabled)
    }

    override fun shouldUpdateDeviceInfo() {
    }

    override fun getName() = NAME

    override fun login(map: ReadableMap, deviceInfo: ReadableMap) {
        // Both the login map and the device info are saved together; logout reverses this through
        // resetSettings.
        bridge.saveConfig(map, deviceInfo)
    }

    override fun addListener(eventName: String) {
    }

    override fun getFileByHash(hash: String, promise: Promise) {
        bridge.lookupFileByHash(hash, promise)
    }

    override fun getPendingFiles(promise: Promise) {
        bridge.getFileList(promise)
    }

    override fun setAutoBackupDeviceId(deviceId: String?, deviceSizeGB: String?) {
        // Both nulls are replaced by empty strings before registering the device.
        bridge.registerDevice(deviceId ?: "", deviceSizeGB ?: "")
    }

    override fun isNasCloudOnline(online: Boolean) {
    }

    override fun logout() {
        bridge.resetSettings()
    }

    override fun restartCameraRollBackup() {
        bridge.restartAutoBackup()
    }

    /**
     * Resume clears the app-in-background flag; pause and destroy both go through
     * markAppInBackground, which sets it.
     */
    override fun onHostResume() {
        bridge.setAppBackground(false)
    }

    override fun onAppRefresh() {
        // An app refresh asks BackupModule to recreate the current activity.
        bridge.recreateCurrentActivity()
    }

    private fun markAppInBackground() {
        bridge.setAppBackground(true)
    }

    override fun onHostPause() {
        markAppInBackground()
    }

    override fun onHostDestroy() {
        markAppInBackground()
    }

    override fun scheduleLocalNotification(titleKey: String, messageKey: String, substitutions: ReadableMap?, fileCount: Double) {
    }

    companion object {
        const val NAME = "WDTransferManager"
    }
}
