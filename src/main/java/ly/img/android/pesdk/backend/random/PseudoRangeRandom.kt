package ly.img.android.pesdk.backend.random

/**
 * Generates a random integer depending on a given algorithm, seed and range
 *
 * @param range           the range to as bounds for a random int
 */
class PseudoRangeRandom(var range: () -> IntRange) : SeedRandom {
  /**
   * The range lambda runs on every get(). A range whose end is one below its start gives a bound
   * of 0 and throws.
   */
  val pseudoRandom = PseudoRandom()

  /**
   * Return a random int within the range
   */
  fun get() = pseudoRandom.next(range())

  override var seed: Long by pseudoRandom::seed
}
