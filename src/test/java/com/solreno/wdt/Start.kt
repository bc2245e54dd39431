package com.solreno.wdt

import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.defaults.JsInstanceHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.DeviceStandIn

/**
 * The program's start under Robolectric, its host here (README: Start): the stand-in servers run,
 * Android starts MainApplication and MainActivity from the manifest, and this prints what they
 * show. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = DeviceStandIn().use { servers ->
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getMainComponentName is not public, so it is read by reflection.
        val component = MainActivity::class.java.getDeclaredMethod("getMainComponentName")
            .apply { isAccessible = true }.invoke(activity)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // These casts fail with ClassCastException unless the application is MainApplication and
        // its reactHost is a JsInstanceHost.
        val host = (activity.application as MainApplication).reactHost as JsInstanceHost
        val context = JavaScript(activity.application).context
        // A BaseReactPackage names its modules through its info provider without creating them.
        // Any other package has to create its modules to report their names.
        val modules = host.packages.flatMap { pkg ->
            if (pkg is BaseReactPackage) pkg.reactModuleInfoProvider.getReactModuleInfos().keys
            else pkg.createNativeModules(context).map { it.name }
        }
        // View managers are always created in order to read their names.
        val views = host.packages.flatMap { pkg -> pkg.createViewManagers(context).map { it.name } }
        println(
            """
            |Stand-in servers: device file API and route lookup ${servers.url}, sign-in https://${servers.authDomain}, Sumo collector ${servers.sumoUrl}
            |${activity.title}: ${activity.javaClass.simpleName} ${activity.lifecycle.currentState}, theme ${activity.resources.getResourceEntryName(R.style.AppTheme)}
            |Shows React component "$component" in a ${root.javaClass.simpleName}, drawn by the app's JavaScript (not in this tree)
            |Native modules for JavaScript: ${modules.sorted().joinToString()}
            |Native views for JavaScript: ${views.sorted().joinToString()}
            """.trimMargin())
    }
}
