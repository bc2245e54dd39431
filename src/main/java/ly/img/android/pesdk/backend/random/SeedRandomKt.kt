@file:JvmName("SeedRandomKt")

package ly.img.android.pesdk.backend.random

import java.util.HashSet

/**
 * Add this random to the given pool and return it
 */
inline fun <A : SeedRandom> A.alsoAddTo(pool: HashSet<SeedRandom>) = also {
  // The receiver itself is returned, so this can be chained in property initializers. The HashSet
  // ignores a second add of the same instance.
  pool.add(it)
}
