// Stand-in for the editor SDK's UI helpers: item lists that keep ids, and runtime permission requests.
package ly.img.android.pesdk.ui.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.ui.activity.ImgLyIntent
import ly.img.android.pesdk.utils.DataSourceArrayList

/** The items of a tool's list, found by their id. */
class DataSourceIdItemList<T> : DataSourceArrayList<T>() {
  fun findById(id: String): T? = firstOrNull { it is ly.img.android.pesdk.ui.panels.item.AbstractIdItem && it.id == id }
}

object PermissionRequest {
  interface Response {
    fun permissionGranted()
    fun permissionDenied()
  }

  private const val REQUEST_CODE = 0x1a7
  private var pending: Response? = null

  /** What the editor needs: reading the image and writing the export. */
  @JvmField val NEEDED_EDITOR_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

  @JvmStatic fun hasAllPermission(context: Context, permissions: Array<String>) =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

  @JvmStatic fun hasPermissionInManifest(context: Context, permission: String): Boolean =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.contains(permission) == true

  /** Asks for the permissions; the response comes from onRequestPermissionsResult. */
  @JvmStatic fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
    pending = response
    delegator.requestPermissions(permissions, REQUEST_CODE)
  }

  @JvmStatic fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode != REQUEST_CODE) return
    val response = pending.also { pending = null } ?: return
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) response.permissionGranted() else response.permissionDenied()
  }
}
