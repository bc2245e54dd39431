/*
 * Registers the audio player with React Native as one native module and one view manager.
 */
package com.selrovik.reactnative.audioplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerViewManager

/**
 * The audio player's package, autolinked through PackageList.
 */
class ReactNativeAudioPlayerPackage : ReactPackage {
    /**
     * Each call builds a new module around the given context. The view manager takes no context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactNativeAudioPlayerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(ReactNativeAudioPlayerViewManager())
}
