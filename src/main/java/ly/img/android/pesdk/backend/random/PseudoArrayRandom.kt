package ly.img.android.pesdk.backend.random

/**
 * Generates a random array item depending on a given algorithm and seed
 *
 * @param list           the Array of all the object the choice is base on
 */
class PseudoArrayRandom<T>(var list: () -> Array<T>) : SeedRandom {
  /**
   * Every get() draws from this generator, so reseeding it replays the same sequence of picks.
   */
  val pseudoRandom = PseudoRandom()

  /**
   * Return a random item of the array
   */
  fun get() = pseudoRandom.pickNext(list())

  /**
   * The seed is delegated to the inner generator, so setting it here reseeds the picks directly.
   */
  override var seed: Long by pseudoRandom::seed
}
