// Stand-in for the editor SDK's GL error check: there is no GL, so no error.
package ly.img.android.opengl

object GlUtils {
  @JvmStatic fun checkError() {}
}
