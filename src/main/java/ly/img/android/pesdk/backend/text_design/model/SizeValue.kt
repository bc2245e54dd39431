package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize

/** A width and height, in the units of the layout that uses it. */
class SizeValue(var width: Float, var height: Float) {
  constructor(size: ImageSize) : this(size.width.toFloat(), size.height.toFloat())

  /** width / height */
  fun aspect() = width / height
}
