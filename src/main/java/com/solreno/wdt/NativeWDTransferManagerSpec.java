/*
 * The codegen spec of the WDTransferManager TurboModule, in the shape React Native's codegen gives
 * it: one abstract @ReactMethod per method that the JavaScript side calls.
 */
package com.solreno.wdt;

import androidx.annotation.Nullable;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWDTransferManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, and JavaScript reaches the module under it, so both sides must use
   * the same string.
   */
  public static final String NAME = "WDTransferManager";

  /**
   * The base class keeps the context, and subclasses read it back through
   * getReactApplicationContext.
   */
  public NativeWDTransferManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Methods that take a Promise give their result by resolving or rejecting it. The others return
   * nothing to JavaScript.
   */
  @ReactMethod
  public abstract void getAutoBackupFolders(Promise promise);

  @ReactMethod
  public abstract void setAutoBackupFolders(ReadableArray cameraBackUpFolders);

  @ReactMethod
  public abstract void setUploadFiles(ReadableArray files);

  @ReactMethod
  public abstract void enableAutoBackupProgress(boolean value);

  @ReactMethod
  public abstract void setManualUploadDeviceId(@Nullable String deviceId);

  /**
   * addListener and removeListeners are the pair that NativeEventEmitter calls when JavaScript
   * subscribes and unsubscribes.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * JavaScript numbers arrive as double, which is why count and fileCount have that type.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void cancelAllUploads();

  @ReactMethod
  public abstract void cancelUpload(ReadableArray fileIds);

  @ReactMethod
  public abstract void clearCache();

  @ReactMethod
  public abstract void getBackupProgress(Promise promise);

  @ReactMethod
  public abstract void getConnectionInfo(Promise promise);

  @ReactMethod
  public abstract void setNotificationOptions(ReadableMap map);

  @ReactMethod
  public abstract void toggleBackupPaused(boolean paused);

  @ReactMethod
  public abstract void toggleCameraRollBackup(boolean enabled);

  @ReactMethod
  public abstract void toggleUseCellularDataForBackup(boolean enabled);

  @ReactMethod
  public abstract void getAnalyticsInfo(Promise promise);

  @ReactMethod
  public abstract void toggleSumoLogEnabled(boolean enabled);

  @ReactMethod
  public abstract void shouldUpdateDeviceInfo();

  @ReactMethod
  public abstract void login(ReadableMap map, ReadableMap deviceInfo);

  @ReactMethod
  public abstract void getFileByHash(String hash, Promise promise);

  @ReactMethod
  public abstract void getPendingFiles(Promise promise);

  @ReactMethod
  public abstract void setAutoBackupDeviceId(@Nullable String deviceId, @Nullable String deviceSizeGB);

  @ReactMethod
  public abstract void isNasCloudOnline(boolean online);

  @ReactMethod
  public abstract void logout();

  @ReactMethod
  public abstract void restartCameraRollBackup();

  @ReactMethod
  public abstract void onAppRefresh();

  @ReactMethod
  public abstract void scheduleLocalNotification(String titleKey, String messageKey, @Nullable ReadableMap substitutions, double fileCount);
}
