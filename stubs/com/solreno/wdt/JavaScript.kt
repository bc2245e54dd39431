// Stand-in for the app's JavaScript, which is not in this tree: it takes the native modules and view
// managers from the packages that MainApplication's host returns, calls them by name with the given
// arguments as JavaScript would, and gives back what the promises settle with and the events sent.
package com.solreno.wdt

import android.content.Context
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.defaults.JsInstanceContext
import com.facebook.react.defaults.JsInstanceHost
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

class JavaScript(application: Context) {
  private val host = (application as ReactApplication).reactHost as JsInstanceHost
  private var nextTag = 1

  val context: JsInstanceContext
    get() = host.startedContext()

  /** The events sent to JavaScript so far, device events and view events, by name with data. */
  val events: List<Pair<String, Any?>>
    get() =
        context.jsCalls.mapNotNull { (_, method, args) ->
          when (method) {
            "emit" -> args[0] as String to args.getOrNull(1)
            "receiveEvent" -> args[1] as String to args.getOrNull(2)
            else -> null
          }
        }

  /** A promise, a callback or nothing that a call gives JavaScript; it may settle later. */
  class Call {
    @Volatile var settled = false
      private set
    private var value: Any? = null
    private var error: ReadableMap? = null

    internal fun settle(result: Any?, rejection: ReadableMap?) {
      value = result
      error = rejection
      settled = true
    }

    /** What the promise resolved with; a rejection throws its code and message. */
    fun result(): Any? {
      check(settled) { "pending" }
      error?.let { throw IllegalStateException("${it.getString("code")}: ${it.getString("message")}") }
      return value
    }
  }

  /** Calls the module JavaScript knows as [module]: its method [method] with [args]. */
  fun call(module: String, method: String, vararg args: Any?): Call {
    val target = requireNotNull(context.module(module)) { "no native module $module" }
    val call = Call()
    val candidates = target.javaClass.methods.filter { it.name == method }
    val function =
        candidates.firstOrNull { it.isAnnotationPresent(ReactMethod::class.java) } ?: candidates.first()
    val given = args.iterator()
    val values =
        function.parameterTypes.map { type ->
          when (type) {
            Promise::class.java ->
                PromiseImpl({ a -> call.settle(a.getOrNull(0), null) }, { a -> call.settle(null, a[0] as ReadableMap) })
            Callback::class.java -> Callback { a -> call.settle(a.toList(), null) }
            else -> convert(given.next(), type)
          }
        }
    function.invoke(target, *values.toTypedArray())
    if (function.parameterTypes.none { it == Promise::class.java || it == Callback::class.java }) {
      call.settle(null, null)
    }
    return call
  }

  /** Renders the native view [manager] with [props], as a JavaScript component would. */
  fun view(manager: String, props: Map<String, Any?>, themeContext: Context = context): View {
    @Suppress("UNCHECKED_CAST")
    val viewManager = requireNotNull(context.viewManager(manager)) as ViewManager<View, *>
    val themed = ThemedReactContext(context, themeContext, "solreno", 1)
    val diff = ReactStylesDiffMap(Arguments.makeNativeMap(props))
    return viewManager.createView(nextTag++, themed, diff, null, JSResponderHandler())
  }

  /** Sends the view command [command] with [args] to [view] of [manager]. */
  fun command(manager: String, view: View, command: String, vararg args: Any?) {
    @Suppress("UNCHECKED_CAST")
    val viewManager = requireNotNull(context.viewManager(manager)) as ViewManager<View, *>
    viewManager.receiveCommand(view, command, Arguments.makeNativeArray(args.toList()))
  }

  private fun convert(value: Any?, type: Class<*>): Any? =
      when {
        value == null -> null
        ReadableMap::class.java.isAssignableFrom(type) ->
            @Suppress("UNCHECKED_CAST") Arguments.makeNativeMap(value as Map<String, Any?>)
        ReadableArray::class.java.isAssignableFrom(type) -> Arguments.makeNativeArray(value as List<*>)
        type == Int::class.java || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Double::class.java || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.java -> (value as Number).toFloat()
        type == Long::class.java -> (value as Number).toLong()
        else -> value
      }
}
