// Stand-in for the editor SDK's root: product and licence oracle (finds no licence), app context, R aliases.
package ly.img.android

import android.content.Context
import android.content.res.Resources
import java.io.Serializable

enum class Feature { TRIM, TRANSFORM, FILTER, ADJUSTMENTS, FOCUS, STICKER, TEXT, TEXT_DESIGN, OVERLAY, FRAME, BRUSH }

enum class IMGLYProduct : Serializable {
  UNKNOWN, PESDK, VESDK;

  /** No licence is ever found here, so no feature is licensed. */
  fun hasFeature(feature: Feature): Boolean = false

  /** Called once per finished export; nothing is counted here. */
  fun saveEdit() {}

  fun hasBranding(): Boolean = !Feature.values().any { hasFeature(it) }
}

/** The application context and its resources. */
object e_2 {
  @JvmStatic fun b(): Context = IMGLY.getAppContext()
  @JvmStatic fun c(): Resources = b().resources
}

object c_2 {
  @JvmStatic fun b(): Context = IMGLY.getAppContext()
}

object ContextHolder {
  @JvmStatic fun getAppContext(): Context = IMGLY.getAppContext()
}

object IMGLY {
  @JvmStatic fun getAppContext(): Context =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
  @JvmStatic fun getResources(): Resources = getAppContext().resources
}

object ResourcesProvider {
  @JvmStatic fun getResources(): Resources = IMGLY.getResources()
}

object m { @JvmField val imgly_pesdk_module_package = R.string.imgly_pesdk_module_package }
object j { @JvmField val imgly_filter_preview_photo = R.drawable.imgly_filter_preview_photo }

object PESDK {
  @JvmStatic fun getAppResource(): Resources = e_2.c()
  @JvmStatic fun getAppContext(): Context = IMGLY.getAppContext()
}

object f_2 {
  @JvmField val imgly_operator_stack = R.array.imgly_operator_stack
  @JvmField val imgly_operator_export_stack = R.array.imgly_operator_export_stack
}

typealias ResourceArrays = f_2

object ResourceIds { @JvmField val glGroundView = R.id.glGroundView }
