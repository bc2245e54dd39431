package ly.img.android.pesdk.backend.random

/**
 * Generates a random list item depending on a given algorithm and seed
 *
 * @param list           the List of all the object the choice is base on
 */
class PseudoListRandom<T>(var list: () -> List<T>) : SeedRandom {
  /**
   * The list lambda runs on every get(), so changes to the list apply to the next pick. An empty
   * list throws.
   */
  val pseudoRandom = PseudoRandom()

  /**
   * Return a random item of the list
   */
  fun get() = pseudoRandom.pickNext(list())

  /**
   * The seed is delegated to the inner generator, so setting it here reseeds the picks directly.
   */
  override var seed: Long by pseudoRandom::seed
}
