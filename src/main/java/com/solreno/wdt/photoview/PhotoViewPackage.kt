/*
 * Registers this library with React Native. The package supplies no native modules and exactly one
 * view manager, a new PhotoViewManager built from the application context passed to each call.
 */
package com.solreno.wdt.photoview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PhotoViewPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(
      PhotoViewManager(context = reactContext)
    )
  }
}
