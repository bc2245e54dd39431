package ly.img.android.pesdk.backend.random

/**
 * Generates a random Boolean depending on a given algorithm and seed
 *
 * @param falseChance           the chance of a false to be returned
 * @param trueChance           the chance of a true to be returned
 */
class PseudoBoolRandom(val falseChance: Int = 1, val trueChance: Int = 1) : SeedRandom {
  /**
   * get() draws from 0 until falseChance + trueChance, and values below falseChance give false.
   * For example, 1 and 3 give true three times in four. Both at 0 throws ArithmeticException.
   */
  val pseudoRandom = PseudoRandom()

  /**
   * Return a random boolean weighted by the chances
   */
  fun get() = pseudoRandom.next(falseChance + trueChance) >= falseChance

  override var seed: Long by pseudoRandom::seed
}
