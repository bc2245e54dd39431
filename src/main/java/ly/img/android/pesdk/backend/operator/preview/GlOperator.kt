package ly.img.android.pesdk.backend.operator.preview

import android.util.Log

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.CallSet

/**
 * The GL-Operator to render the Preview
 */
class GlOperator(
  val stateHandler: StateHandler,
  private val stageWidth: Int,
  private val stageHeight: Int
) : GlOperation.Callback {

  private var callback: Callback? = null
  private val operations: CallSet<GlOperation> = object : CallSet<GlOperation>() {}

  /**
   * Each operation is bound, sized and given this callback before it is registered for settings
   * events and added to the chain.
   */
  private fun add(operation: GlOperation) {
    operation.bindStateHandler(stateHandler)
    operation.setSize(stageWidth, stageHeight)
    operation.setCallback(this)
    stateHandler.registerSettingsEventListener(operation)
    operations.add(operation)
  }

  override fun onDirtyFlag(operation: GlOperation) {
    callback?.onResultDirty()
  }

  /**
   * Releases the Gl context
   */
  fun release() {
    // Every operation gives up its GL resources and stops receiving settings events before the set
    // is emptied, so the operator can be filled again.
    for (operation in operations) {
      operation.releaseGlContext()
      stateHandler.unregisterSettingsEventListener(operation)
    }
    operations.clear()
  }

  /**
   * Renders the operation with given texture as image source
   */
  fun render(inputTexture: GlTexture, transparent: Boolean): GlTexture {
    var resultTexture: GlTexture = inputTexture
    // Each operation takes the previous result as input, so the order of adding is the render
    // order. With no operations the input texture is returned unchanged.
    for (operation in operations) {
      resultTexture = if (operation is GlScreenOperation) {
        operation.render(resultTexture, transparent)
      } else {
        operation.render(resultTexture)
      }
    }
    return resultTexture
  }

  /**
   * Set the Callback to get a Notice if the image needs to be rerendered
   */
  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  /**
   * This sets the operations from external.
   * Essentially these are class names for the internal use
   */
  fun setGlOperation(vararg glOperations: String) {
    // Unlike the Class overload this does not clear the set, so repeated calls append. Missing
    // classes are only logged and skipped, but a class that is not a GlOperation throws.
    for (text in glOperations) {
      var op: GlOperation? = null
      try {
        val clazz = Class.forName(text, true, GlOperation::class.java.classLoader)
        val obj = clazz.newInstance()
        if (obj is GlOperation) {
          op = obj
        } else {
          throw RuntimeException(
              "GlOperation: \"" + text + "\" do not extend ly.img.android.pesdk.backend.operator.preview"
          )
        }
      } catch (e: ClassNotFoundException) {
        Log.i("PESDK", "Info: \"$text\" not found")
      } catch (e: IllegalAccessException) {
        e.printStackTrace()
      } catch (e: InstantiationException) {
        e.printStackTrace()
      }

      if (op != null) {
        add(op)
      }
    }
  }

  fun setGlOperation(vararg glOperations: Class<out GlOperation>) {
    // Replaces the whole chain. Instantiation failures are rethrown, leaving only the operations
    // added before the failure.
    release()
    for (clazz in glOperations) {
      val op: GlOperation
      try {
        op = clazz.newInstance()
      } catch (e: InstantiationException) {
        throw RuntimeException(e)
      } catch (e: IllegalAccessException) {
        throw RuntimeException(e)
      }

      add(op)
    }
  }

  /**
   * Handle the feedback from the operation and to be notified if the image needs to be rerendered
   */
  interface Callback {
    fun onResultDirty()
  }
}
