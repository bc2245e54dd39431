// Stand-in for React Native's default host and its JavaScript instance (Hermes, JSI and Fabric run
// native code that a JVM can't load): the host keeps the app's packages, starts one React context
// that records what is sent to JavaScript, and shows a plain root view for the surface.
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@OptIn(UnstableReactNativeAPI::class)
public object DefaultReactHost {
  private var reactHost: JsInstanceHost? = null

  @JvmStatic
  public fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    getPackages.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return getDefaultReactHost(context, getPackages.invoke(reactNativeHost) as List<ReactPackage>)
  }

  /** One host for the application, as in React Native; a new application gets a new one. */
  @JvmStatic
  @JvmOverloads
  public fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String = "index",
      jsBundleAssetPath: String = "index",
      jsBundleFilePath: String? = null,
      isHermesEnabled: Boolean = true,
      useDevSupport: Boolean = false,
      cxxReactPackageProviders: List<(com.facebook.react.bridge.ReactContext) -> CxxReactPackage> =
          emptyList(),
  ): ReactHost {
    // jsMainModulePath, both bundle paths, isHermesEnabled, useDevSupport and
    // cxxReactPackageProviders go unused because no JavaScript is loaded, whereas React Native
    // builds the instance from them.
    val application = context.applicationContext
    val host = reactHost
    if (host != null && host.application === application) return host
    return JsInstanceHost(application, packageList).also { reactHost = it }
  }
}

/** The host: lifecycle and surfaces go to the one React context it starts. */
public class JsInstanceHost(
    public val application: Context,
    public val packages: List<ReactPackage>
) : ReactHost {
  private var context: JsInstanceContext? = null
  private val instanceListeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private val beforeDestroyListeners = CopyOnWriteArrayList<() -> Unit>()
  override var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
    private set

  override val currentReactContext: JsInstanceContext?
    get() = context

  /**
   * Always the release manager, even with useDevSupport true.
   */
  override val devSupportManager: DevSupportManager = ReleaseDevSupportManager()
  override val reactQueueConfiguration: ReactQueueConfiguration? = null
  override val memoryPressureRouter: MemoryPressureRouter by lazy { MemoryPressureRouter(application) }

  /** Starts the instance if it is not running, and gives its context. */
  public fun startedContext(): JsInstanceContext =
      context
          ?: JsInstanceContext(application, this).also { started ->
            context = started
            instanceListeners.forEach { it.onReactContextInitialized(started) }
          }

  /**
   * Completes at once without loading a bundle, whereas React Native's task finishes only when the
   * instance has loaded.
   */
  override fun start(): TaskInterface<Void> {
    startedContext()
    return Task.forResult(null)
  }

  override fun reload(reason: String): TaskInterface<Void> {
    destroy(reason, null)
    return start()
  }

  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> {
    beforeDestroyListeners.forEach { it() }
    context?.destroy()
    context = null
    return Task.forResult(null)
  }

  override fun invalidate() {
    destroy("invalidate", null)
  }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
      JsSurface(context, moduleName, this)

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
    lifecycleState = LifecycleState.RESUMED
    context?.onHostResume(activity)
  }

  override fun onHostResume(activity: Activity?) = onHostResume(activity, null)

  override fun onHostLeaveHint(activity: Activity?) {
    context?.onUserLeaveHint(activity)
  }

  override fun onHostPause(activity: Activity?) = onHostPause()

  override fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    context?.onHostPause()
  }

  override fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    context?.onHostDestroy()
  }

  override fun onHostDestroy(activity: Activity?) = onHostDestroy()

  /**
   * Always false, so the caller handles back itself, whereas React Native emits a back press to
   * JavaScript and returns true once an instance runs.
   */
  override fun onBackPressed(): Boolean = false

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    context?.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onWindowFocusChange(hasFocus: Boolean) {
    context?.onWindowFocusChange(hasFocus)
  }

  override fun onNewIntent(intent: Intent) {
    context?.let { it.onNewIntent(it.currentActivity, intent) }
  }

  /**
   * Does nothing here, whereas React Native passes the change to the Appearance module.
   */
  override fun onConfigurationChanged(updatedContext: Context) {}

  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.add(onBeforeDestroy)
  }

  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroyListeners.remove(onBeforeDestroy)
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners.remove(listener)
  }
}

/**
 * The context of the running instance: native modules are made from the packages when first asked
 * for, and every call a module makes on a JavaScript module is recorded in [jsCalls].
 */
public class JsInstanceContext(application: Context, private val host: JsInstanceHost) :
    ReactApplicationContext(application) {
  /** Module and method names with their arguments, as JavaScript would receive them. */
  public val jsCalls: MutableList<Triple<String, String, List<Any?>>> = CopyOnWriteArrayList()
  private val modules = LinkedHashMap<String, NativeModule>()
  private var viewManagers: List<ViewManager<*, *>>? = null
  private var destroyed = false

  init {
    initializeMessageQueueThreads(
        ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), ::handleException))
  }

  /** The module JavaScript knows by this name. */
  @Synchronized
  public fun module(name: String): NativeModule? {
    modules[name]?.let { return it }
    for (pkg in host.packages) {
      val made =
          if (pkg is BaseReactPackage) listOfNotNull(pkg.getModule(name, this))
          else pkg.createNativeModules(this).filter { it.name == name }
      made.firstOrNull()?.let { module ->
        module.initialize()
        modules[name] = module
        return module
      }
    }
    return null
  }

  @Synchronized
  public fun viewManager(name: String): ViewManager<*, *>? {
    val managers = viewManagers ?: host.packages.flatMap { it.createViewManagers(this) }
    viewManagers = managers
    return managers.firstOrNull { it.name == name }
  }

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(
          Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            jsCalls.add(Triple(jsInterface.simpleName, method.name, args?.toList() ?: emptyList()))
            // Every method of the proxy returns null, and nothing reaches JavaScript.
            null
          })

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
      getNativeModule(nativeModuleInterface) != null

  @Synchronized
  override fun getNativeModules(): Collection<NativeModule> = modules.values.toList()

  @Synchronized
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      modules.values.firstOrNull { nativeModuleInterface.isInstance(it) }?.let {
        nativeModuleInterface.cast(it)
      }

  override fun getNativeModule(moduleName: String): NativeModule? = module(moduleName)

  override fun getCatalystInstance(): CatalystInstance =
      throw UnsupportedOperationException("The JavaScript instance stand-in has no bridge")

  override fun hasActiveCatalystInstance(): Boolean = !destroyed

  override fun hasActiveReactInstance(): Boolean = !destroyed

  override fun hasCatalystInstance(): Boolean = false

  override fun hasReactInstance(): Boolean = !destroyed

  @Synchronized
  override fun destroy() {
    destroyed = true
    modules.values.forEach { it.invalidate() }
    modules.clear()
  }

  override fun handleException(e: Exception) {
    // Throws on the calling thread, wrapped in RuntimeException, whereas React Native passes the
    // exception to the host.
    throw RuntimeException(e)
  }

  override fun isBridgeless(): Boolean = true

  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

  override fun getFabricUIManager(): UIManager? = null

  override fun getSourceURL(): String = "index"

  /**
   * The callback is never called here, whereas React Native calls it after loading the segment.
   */
  override fun registerSegment(segmentId: Int, path: String, callback: Callback) {}
}

/** The surface of the app's root component: an empty root view, as JavaScript draws into it. */
public class JsSurface(
    override val context: Context,
    override val moduleName: String,
    private val host: JsInstanceHost
) : ReactSurface {
  private val rootView = ReactRootView(context)
  private var running = false

  override val surfaceID: Int = 1

  override val isRunning: Boolean
    get() = running

  override val view: ViewGroup = rootView

  override fun prerender(): TaskInterface<Void> = host.start()

  override fun start(): TaskInterface<Void> {
    running = true
    return host.start()
  }

  override fun stop(): TaskInterface<Void> {
    running = false
    return Task.forResult(null)
  }

  override fun clear() {}

  override fun detach() {}
}
