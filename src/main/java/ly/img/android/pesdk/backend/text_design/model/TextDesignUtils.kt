package ly.img.android.pesdk.backend.text_design.model

/** Sizes two boxes side by side or stacked, keeping their aspects. */
object TextDesignUtils {
  /** Both boxes at one common height, side by side, filling the width: [w1, h1, w2, h2]. */
  fun fitTwoInWidth(expectedWidth: Float, rect1width: Float, rect1height: Float, rect2width: Float, rect2height: Float): FloatArray {
    val height = expectedWidth / (rect1width / rect1height + rect2width / rect2height)
    return floatArrayOf(height * rect1width / rect1height, height, height * rect2width / rect2height, height)
  }

  /** Both boxes at one common width, stacked, filling the height: [w1, h1, w2, h2]. */
  fun fitTwoInHeight(expectedHeight: Float, rect1width: Float, rect1height: Float, rect2width: Float, rect2height: Float): FloatArray {
    val width = expectedHeight / (rect1height / rect1width + rect2height / rect2width)
    return floatArrayOf(width, width * rect1height / rect1width, width, width * rect2height / rect2width)
  }
}
