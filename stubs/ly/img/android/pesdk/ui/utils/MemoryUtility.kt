// Stand-in for the editor SDK's memory helper.
package ly.img.android.pesdk.ui.utils

object MemoryUtility {
  /** The heap that can still be had: the limit less what is in use. */
  @JvmStatic fun getMaxFreeMemory(): Long = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
