package ly.img.android.pesdk.backend.random

/**
 * Generates a random number depending on a given algorithm, seed and range
 *
 * @param seed           the initial start seed for getting random numbers
 */
class PseudoRandom(
    override var seed: Long = System.nanoTime()
) : SeedRandom {

  /**
   * Return the next integer without bound
   */
  fun next(): Int {
    // Only the low 32 bits of the Long seed are used. The result is stored back so the next call
    // continues the sequence.
    val oldSeed: Int = seed.toInt()
    // The split by SEED_DIVIDER and SEED_HIGH_MULTIPLY computes SEED_LOW_MULTIPLY * seed mod MAX
    // without overflowing Int.
    @Suppress("NAME_SHADOWING")
    var seed = SEED_LOW_MULTIPLY * (oldSeed % SEED_DIVIDER) - SEED_HIGH_MULTIPLY * (oldSeed / SEED_DIVIDER)
    // Results at or below zero are wrapped into the positive range.
    if (seed <= 0) seed += MAX
    if (seed == -1) seed = MAX - 1

    this.seed = seed.toLong()
    return seed
  }

  /**
   * Return the next random boolean
   */
  fun nextBool() = next() % 2 == 0

  /**
   * Return the next random float between 0 and 1
   */
  fun nextFloat() = (next()) / (MAX.toFloat())

  /**
   * Returns a random item of a given array
   */
  fun <T> pickNext(from: Array<T>) = from[next(from.size)]

  /**
   * Returns a random item of a given list
   */
  fun <T> pickNext(from: List<T>) = from[next(from.size)]

  /**
   * Returns a random number between 0 and bound - 1
   */
  fun next(bound: Int) = next() % bound

  /**
   * Returns a random number within the given range
   */
  fun next(range: IntRange) = next(range.start, range.endInclusive)

  /**
   * Returns a random number within the given range
   */
  fun next(min: Int = 0, max: Int) = next(max - min + 1) + min

  companion object {
    const val MAX = 2147483647
    /**
     * 127773 * 16807 + 2836 == MAX, which is the identity the overflow-free split relies on.
     */
    const val SEED_DIVIDER = 127773
    const val SEED_LOW_MULTIPLY = 16807
    const val SEED_HIGH_MULTIPLY = 2836
  }
}
