// Stand-in for the editor SDK's base activity: it owns the StateHandler built from the SettingsList
// that its intent carries, and the result broadcast the intent names.
package ly.img.android.pesdk.ui.activity

import androidx.appcompat.app.AppCompatActivity
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

open class ImgLyActivity : AppCompatActivity(), StateHandler.Provider {
  private var handler: StateHandler? = null

  override fun getStateHandler(): StateHandler = handler ?: readStateHandler()

  /** The StateHandler of the intent's settings. */
  fun readStateHandler(): StateHandler = handler ?: StateHandler(this, ImgLyIntent.create(intent).settingsList).also { handler = it }

  val resultBroadcastAction: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_NAME)
  val resultBroadcastPermission: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_PERMISSION_NAME)

  fun runOnUi(runnable: ThreadUtils.MainThreadRunnable) = runOnUiThread(runnable)
}

/** The photo editor's activity: the editor screen as the photo editor builder starts it. */
class PhotoEditorActivity : EditorActivity()
