package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue

/** What a text design draws behind its rows, on a sheet of the given size with the text inside the insets. */
interface TextDesignBackground {
  fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, tintColor: Int, pseudoRandom: PseudoRandom)
}
