/*
 * Registers with React Native a single native module, RNLormeTecModule, built from the application
 * context, and an empty list of view managers, so it adds no native UI components.
 */
package app.lormetec

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.solreno.wdt.lormetec.RNLormeTecModule

class LormeTecPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNLormeTecModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
