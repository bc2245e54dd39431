// Stand-in for the editor SDK's popups: a confirm question and a loading error, shown as alert dialogs.
package ly.img.android.pesdk.ui.widgets

import android.app.AlertDialog
import android.content.Context
import android.view.View

open class ConfirmPopupView(private val context: Context) {
  private var listener: (Boolean) -> Unit = {}
  protected open val message = "Discard your changes?"

  fun setListener(listener: (Boolean) -> Unit) = apply { this.listener = listener }

  fun show(parent: View) {
    val dialog = AlertDialog.Builder(context).setMessage(message)
      .setPositiveButton(android.R.string.ok) { _, _ -> listener(true) }
      .setNegativeButton(android.R.string.cancel) { _, _ -> listener(false) }
      .show()
    shown[parent] = dialog
  }

  companion object {
    private val shown = java.util.WeakHashMap<View, AlertDialog>()

    /** Closes a popup shown over the view; false if there was none. */
    @JvmStatic fun onBackPressed(parent: View): Boolean = shown.remove(parent)?.takeIf { it.isShowing }?.let { it.dismiss(); true } ?: false
  }
}

class ErrorPopupView(context: Context) : ConfirmPopupView(context) {
  override val message = "The image could not be loaded. Close the editor?"
}
