// Stand-in for the editor SDK's operation chain: each operation answers its successor's source
// request by running its own operation on its predecessor's answer.
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.Result
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI
import ly.img.android.pesdk.utils.ThreadUtils

abstract class RoxOperation : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  internal var source: RoxOperation? = null
  internal var operator: RoxOperator? = null
  private var isSetUp = false
  var canCache = false
  var uiDensity = 1f
  var isHeadlessRendered = false

  abstract val estimatedMemoryConsumptionFactor: Float

  open fun doOperation(requested: Requested, result: ResultI) {}

  open fun setup() {}

  open fun flagAsDirty() {
    operator?.callback?.onResultDirty()
  }

  open fun onRelease() {}

  /** This operation's answer to a request. */
  fun render(requested: Requested): ResultI {
    if (!isSetUp) {
      isSetUp = true
      setup()
    }
    return Result().also { doOperation(requested, it) }
  }

  open fun requestSourceAnswer(requestI: RequestI): SourceResultI =
    source?.render(requestI) ?: throw IllegalStateException("$this has no source operation")

  fun requestSourceAsTexture(request: Request): GlTexture =
    requestSourceAnswer(request).result ?: throw IllegalStateException("The source of $this gave no texture")

  fun requestSourceAsTextureIfDone(request: Request): GlTexture? = requestSourceAnswer(request).let { if (it.isComplete) it.result else null }

  /** A value made on the render thread, when it is first read. */
  class SetupInit<T>(private val initializer: () -> T) {
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      if (value === UNSET) value = initializer()
      return value as T
    }

    private object UNSET
  }
}

/** Runs a chain of operations; a render asks the last one for the whole stage (preview) or the export. */
class RoxOperator @JvmOverloads constructor(private val stateHandler: StateHandler, private val headless: Boolean = false) {
  interface Callback {
    fun onResultDirty()
  }

  internal var callback: Callback? = null
  private var operations: List<RoxOperation> = emptyList()
  private var exportOperations: List<RoxOperation> = emptyList()

  fun setCallback(callback: Callback) {
    this.callback = callback
  }

  fun setOperations(vararg classes: Class<out RoxOperation>) {
    operations = chain(classes)
  }

  fun setExportOperations(vararg classes: Class<out RoxOperation>) {
    exportOperations = chain(classes)
  }

  private fun chain(classes: Array<out Class<out RoxOperation>>): List<RoxOperation> {
    val density = ly.img.android.e_2.c().displayMetrics.density
    var previous: RoxOperation? = null
    return classes.map { type ->
      type.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also {
        it.bindStateHandler(stateHandler)
        it.operator = this
        it.uiDensity = density
        it.isHeadlessRendered = headless
        it.source = previous
        previous = it
      }
    }
  }

  /** Renders the stage: the preview chain, or (preview = false) one step of the export chain. */
  fun render(preview: Boolean) {
    val chain = if (preview || exportOperations.isEmpty()) operations else exportOperations
    val last = chain.lastOrNull() ?: return
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    val request = Request.obtain().apply {
      setRegion(MultiRect.obtain(showState.imageRect))
      setIsPreviewMode(preview)
    }
    last.render(request)
    request.recycle()
  }

  /** The first operation of the preview chain of that type. */
  fun <T : RoxOperation> getOperation(type: Class<T>): T? = operations.firstNotNullOfOrNull { type.takeIf { t -> t.isInstance(it) }?.cast(it) }

  fun release() {
    (operations + exportOperations).forEach { it.onRelease() }
    if (!headless) ThreadUtils.saveReleaseGlRender()
  }
}

/**
 * The embedded art (base64 image data in the code) is not decoded here: a plain grey placeholder of
 * the logo's proportions stands for it.
 */
fun String.decodeBase64BitmapWithPixelSize(): Bitmap =
  Bitmap.createBitmap(60, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
