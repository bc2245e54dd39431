/*
 * Looks up the headless render service class by reflection once, when this object is first
 * initialized, and reports whether it exists. startExport launches that service as a foreground
 * service, passing the state handler id and the optional broadcast action and permission as intent
 * extras. When the class is absent, startExport does nothing, while errorIfUnavailable throws
 * instead. getBroadcastPermissionForReceiver reads the permission declared by a receiver that
 * handles a given action.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {
  const val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"
  const val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"
  const val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"
  /**
   * Stays null when the class is not on the classpath, which makes isAvailable false.
   */
  private val renderServiceClass: Class<*>? = try {
    Class.forName(
        "ly.img.android.pesdk.backend.operator.headless.RenderService"
    )
  } catch (e: ClassNotFoundException) {
    null
  }

  val isAvailable: Boolean = renderServiceClass != null

  @JvmStatic
  fun errorIfUnavailable() {
    if (!isAvailable) {
      throw NoClassDefFoundError(
          "Please enable headless rendering in your configuration."
      )
    }
  }

  @JvmStatic
  fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
    val pm = context.packageManager
    val intent = Intent()
    intent.action = name
    return pm.queryBroadcastReceivers(intent, 0).let {
      if (it.size > 0) {
        // Only the first matching receiver counts. The result is null when no receiver matches or
        // when that receiver declares no permission.
        it[0].activityInfo.permission
      } else {
        null
      }
    }
  }

  @JvmStatic
  fun startExport(
    context: Context,
    stateHandler: StateHandler,
    broadcastAction: String?,
    broadcastPermission: String?
  ) {
    if (isAvailable) {
      // The non-null assertion below holds because isAvailable is true only when the class was
      // found.
      ContextCompat.startForegroundService(
          context,
          Intent(context, renderServiceClass!!).apply {
            putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
            putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
            putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission)
          }
      )
    }
  }
}
