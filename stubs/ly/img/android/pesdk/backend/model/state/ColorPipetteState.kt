// Stand-in for the editor SDK's colour pipette: where it points, the pixels around it, and the colour taken from their centre.
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class ColorPipetteState : ImglyState() {
  private var editMode = false
  private var colorDirty = false
  var positionX = 0f
  var positionY = 0f
  var pixelColor = Color.TRANSPARENT
    private set
  var smoothColor = Color.TRANSPARENT
    private set

  fun isInEditMode() = editMode

  fun setInEditMode(editMode: Boolean) {
    this.editMode = editMode
    colorDirty = editMode
  }

  /** True once after the pipette moved, to take the colour at once. */
  fun getAndRemoveColorDirtyFlag() = colorDirty.also { colorDirty = false }

  fun setPreview(pixels: IntArray, width: Int, height: Int) {
    pixelColor = pixels[height / 2 * width + width / 2]
  }

  fun takeColorFromPreview() {
    smoothColor = pixelColor
    dispatchEvent("ColorPipetteState.COLOR")
  }

  /** Moves the smooth colour a quarter of the way to the colour under the pipette. */
  fun updateSmoothColor() {
    fun step(from: Int, to: Int) = from + (to - from) / 4
    smoothColor = Color.argb(
      step(Color.alpha(smoothColor), Color.alpha(pixelColor)), step(Color.red(smoothColor), Color.red(pixelColor)),
      step(Color.green(smoothColor), Color.green(pixelColor)), step(Color.blue(smoothColor), Color.blue(pixelColor)))
    dispatchEvent("ColorPipetteState.COLOR")
  }
}
