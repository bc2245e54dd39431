// Base of the stand-ins for the React Native community packages (from npm) that MainApplication
// adds: their Android sources build with Gradle only and the app calls only their package classes,
// so each stand-in is a package under the real class name that registers nothing.
package npm

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

open class NpmPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
