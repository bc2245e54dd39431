/*
 * Bootstraps the process by configuring the React Native host with autolinked and hand-added
 * packages. In onCreate it initializes image loading, native libraries, logging, analytics and the
 * upload subsystem, and it supplies WorkManager with a custom worker factory. It also keeps the
 * locale tag and the isRecreating flag, which MainActivity reads and writes to detect device
 * locale changes across activity restarts.
 */
package com.solreno.wdt

import android.annotation.TargetApi
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import app.analytics.LogHelper
import app.analytics.UploadAnalyticsBridge
import app.analytics.localytics.LocalyticsTracker
import app.lormetec.LormeTecPackage
import app.thumbnail.UploadUtil
import base.BaseApplication
import base.IconResources
import base.ImageCacheParams
import base.StringResources
import cl.json.RNSharePackage
import com.RNFetchBlob.RNFetchBlobPackage
import com.actionsheet.ActionSheetPackage
import com.chirag.RNMail.RNMail
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.github.ajalt.reprint.core.Reprint
import com.github.yamill.orientation.OrientationPackage
import com.solreno.wdt.localimage.LocalImageViewPackage
import com.solreno.wdt.photoview.PhotoViewPackage
import com.solreno.wdt.webimage.WebImagePackage
import com.learnium.RNDeviceInfo.RNDeviceInfo
import com.pusherman.networkinfo.RNNetworkInfoPackage
import com.reactnative.googlecast.GoogleCastPackage
import com.reactnativecommunity.netinfo.NetInfoPackage
import com.rnfs.RNFSPackage
import com.rpt.reactnativecheckpackageinstallation.CheckPackageInstallationPackage
import com.rt2zz.reactnativecontacts.ReactNativeContacts
import com.selrovik.keystone.android.upload.model.AppData
import components.ComponentsPackage
import core.CoreModulesPackage
import extensions.ExtensionsPackage
import features.FeaturesPackage
import imageconfig.ImageLoaderConfig
import imageloader.ImageLoader
import it.innove.BleManagerPackage
import logdelegate.LogRouter
import logging.Logger
import org.wonday.pdf.RNPDFPackage
import services.ServicesPackage
import startup.StartupInitializer
import tools.ToolsPackage
import upload.UploadManager
import workers.AppWorkerFactory
import java.util.Locale

class MainApplication : BaseApplication(), ReactApplication, Configuration.Provider {
  /**
   * This is set from deviceLocaleTag at the end of onCreate, before any activity resumes; reading
   * it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var locale: String
  var isRecreating: Boolean = false
  /**
   * Configuration.getLocales exists from API 24 on, and the annotation only silences the lint
   * check. Index 0 is the user's top-ranked locale.
   */
  @TargetApi(Build.VERSION_CODES.N)
  private fun getDeviceLocale(): Locale {
    return resources.configuration.locales.get(0)
  }
  /**
   * This is recomputed on every read in Locale.toString form, such as "en_US", which is the format
   * that MainActivity.onResume compares against locale.
   */
  val deviceLocaleTag: String get() = getDeviceLocale().toString()
  /**
   * This must be assigned before WorkManager first reads workManagerConfiguration, or that getter
   * throws.
   */
  lateinit var workerFactory: AppWorkerFactory

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(this.getApplicationContext(), reactNativeHost)

  override val reactNativeHost:
          ReactNativeHost =
          object :
                  DefaultReactNativeHost(
                          this,
                  ) {
            // The autolinked packages come first, and the hand-listed ones are appended after them
            // in this order.
            override fun getPackages(): List<ReactPackage> =
                    PackageList(this).packages.apply {
                      add(ActionSheetPackage())
                      add(RNNetworkInfoPackage())
                      add(RNDeviceInfo())
                      add(CoreModulesPackage())
                      add(PhotoViewPackage())
                      add(ExtensionsPackage())
                      add(RNFetchBlobPackage())
                      add(ServicesPackage())
                      add(ToolsPackage())
                      add(WebImagePackage())
                      add(RNMail())
                      add(ComponentsPackage())
                      add(FeaturesPackage())
                      add(OrientationPackage())
                      add(co.eleken.react_native_touch_id_android.FingerprintPackage())
                      add(RNSharePackage())
                      add(RNFSPackage())
                      add(LormeTecPackage())
                      add(com.telephony.TelephonyPackage())
                      add(RNPDFPackage())
                      add(BleManagerPackage())
                      add(ReactNativeContacts())
                      add(LocalImageViewPackage())
                      add(NetInfoPackage())
                      add(GoogleCastPackage())
                      add(CheckPackageInstallationPackage())
                    }

      override fun getJSMainModuleName(): String = "index"

      // With developer support off, no dev menu or packager connection is set up.
      override fun getUseDeveloperSupport(): Boolean = false

      // This selects the new architecture, whose entry point is loaded in onCreate.
      override val isNewArchEnabled: Boolean = true
    }
    override fun onCreate() {
        super.onCreate()

        val cacheParams = ImageCacheParams()
        ImageLoader.initialize(this, ImageLoaderConfig.newBuilder(this).setMemoryCacheParams(cacheParams).setDownsampleEnabled(true).build())

        // SoLoader has to be initialized before the new architecture entry point loads its native
        // libraries.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
        LogRouter.setDelegate(CrashlyticsLogTree.instance)
        Reprint.initialize(this)

        // One of two trees is planted here: the debug tree when the debug-logs setting is on,
        // otherwise the filtering CrashReportingTree.
        if (UploadUtil.isDebugLogsEnabled(this)) {
            Logger.Forest.plant(Logger.DebugTree())
        } else {
            Logger.Forest.plant(CrashReportingTree())
        }

        LocalyticsTracker.startSession(this)
        StartupInitializer.init(this)
        // LogHelper is initialized before initUploadConfig, which reads its log file path.
        LogHelper.init(this)
        // This is stored as the baseline that MainActivity.onResume compares against the current
        // device locale.
        locale = deviceLocaleTag
        initUploadConfig()
    }
  private fun initUploadConfig() {
      val enableEvent = getString(StringResources.enableEvent)
      // Bundles the activity class, the enable-event string, the small icon resource and the log
      // file path for UploadManager.
      val appData =
              AppData(
                      MainActivity::class.java,
                      enableEvent,
                      IconResources.smallIcon,
                      LogHelper.getLogFilePath(this))
      UploadManager.init(this, appData, UploadAnalyticsBridge())
  }
  override fun onLowMemory() {
    // Drops Glide's in-memory cache before the framework callback runs.
    com.bumptech.glide.Glide.get(this).clearMemory()
    super.onLowMemory()
  }
  private class CrashReportingTree : Logger.Tree() {
    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
      // Only WARN (5) and above reach logcat, so an INFO (4) message is dropped; the throwable is
      // never printed.
      if (priority > Log.INFO) {
        Log.println(priority, tag, message)
      }
    }
  }
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().setWorkerFactory(workerFactory).build()
}
