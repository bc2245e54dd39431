package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * This class implements a simple method to create collision free background particles.
 * It should be used together with [TextDesignBackground.render].
 *
 * @param frame The particle position and frame inside the background.
 *
 * @see [TextDesignBackground.render]
 */
data class TextDesignParticle(val frame: MultiRect) {

  /**
   * Insets every side by 10% of the width, vertical sides included. A frame 100 wide loses 10 on
   * each side. The caller owns the new rect.
   */
  val contentFrame: MultiRect get() = frame.let {
    val borderSize = it.width * 0.1f
    MultiRect.obtain(it).apply {
      top += borderSize
      left += borderSize
      right -= borderSize
      bottom -= borderSize
    }
  }

  internal fun intersect(particle: TextDesignParticle): Boolean {
    return frame.intersect(particle.frame)
  }
}
