/*
 * Scatters randomly chosen, tinted images across the inset margin around the text, without any two
 * of them overlapping. Layout happens on a fixed 1000×1000 integer grid. Render tries random
 * positions, keeps those that lie outside the inner area and clear of earlier particles, and then
 * scales each kept particle's content frame to pixels and draws it. Positions, images and alpha
 * all come from the passed pseudoRandom in this order.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter
import kotlin.math.roundToInt

/**
 * The ParticlesBackground class represents a background include particles for a Text object.
 *
 * @param relativeParticleRadius The radius to the corresponding sides of the text size
 * @param maxParticleCount The maximum count of particles that should be build
 *
 * @see [TextDesignParticle]
 */
open class TextDesignParticlesBackground(private val images: List<ImageSource>,
                                         private val relativeParticleRadius: Float = 0.04f,
                                         private val maxParticleCount: Int = 50) : TextDesignBackground {

  companion object {
    /**
     * Side length of the layout grid. Positions and radii are rounded to whole grid units before
     * they are scaled to the real size.
     */
    const val PRECISION = 1000
    /**
     * Caps the number of placement attempts. When space runs out, fewer than maxParticleCount
     * particles are drawn.
     */
    const val MAX_TRIES = 1000
  }

  val paint: Paint by lazy(LazyThreadSafetyMode.NONE) {
    Paint().apply {
      isAntiAlias = true
      isFilterBitmap = true
    }
  }

  /**
   * Returns true when the candidate intersects none of the placed frames, and for an empty list.
   */
  private fun hasNoCollision(list: MutableList<TextDesignParticle>, rect: MultiRect): Boolean {
    return list.all { !rect.intersect(it.frame) }
  }

  override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect,
                      tintColor: Int, pseudoRandom: PseudoRandom) {
    if (images.isEmpty()) {
      throw RuntimeException("Images are empty!")
    }
    val precision = PRECISION.toFloat()
    // Starts as the whole grid and shrinks by the insets. Vertical insets are also multiplied by
    // size.aspect(). With a left inset of 0.1, the left edge becomes 100.
    val activeArea = MultiRect.obtain(0f, 0f, precision, precision).apply {
      top += (relativeInsets.top * precision * size.aspect()).roundToInt()
      left += (relativeInsets.left * precision).roundToInt()
      right -= (relativeInsets.right * precision).roundToInt()
      bottom -= (relativeInsets.bottom * precision * size.aspect()).roundToInt()
    }
    val particles = mutableListOf<TextDesignParticle>()
    var count = 0
    var tries = 0
    while (count < maxParticleCount && tries < MAX_TRIES) {
      tries += 1

      // With the default 0.04 this is 40 grid units across. The vertical radius is scaled by the
      // aspect.
      val relativeRadiusX = (relativeParticleRadius * precision).roundToInt()
      val relativeRadiusY = (relativeParticleRadius * precision * size.aspect()).roundToInt()

      // Keeps the particle fully on the grid: with a radius of 40, centers fall in 40..960.
      val posX = pseudoRandom.next(relativeRadiusX..(PRECISION - relativeRadiusX))
      val posY = pseudoRandom.next(relativeRadiusY..(PRECISION - relativeRadiusY))
      val particleFrame = MultiRect.obtain(
          (posX - relativeRadiusX).toFloat(), (posY - relativeRadiusY).toFloat(),
          (posX + relativeRadiusX).toFloat(), (posY + relativeRadiusY).toFloat())
      // Only particles that miss the inner text area are kept, so they land in the margin.
      if (!particleFrame.intersect(activeArea) && hasNoCollision(particles, particleFrame)) {
        particles.add(TextDesignParticle(particleFrame))
        count += 1
      }
    }

    paint.setTintColorFilter(tintColor)
    canvas.save()
    particles.forEach { particle ->
      val image = pseudoRandom.pickNext(images)
      paint.alpha = pseudoRandom.next(140..230)
      // contentFrame trims 10% of the frame width from every side. An 80-unit frame gives 64
      // units, which at a width of 500 px is 320 px.
      val drawRect = particle.contentFrame.scaleSize(size.width / precision, size.height / precision)
      canvas.drawImage(image, drawRect, paint, ImageDrawMode.FIT)
      drawRect.recycle()
    }
    canvas.restore()
  }

}
