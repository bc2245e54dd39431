package ly.img.android.pesdk.backend.random

/** A random source that can be reseeded, so that a design repeats for the same seed. */
interface SeedRandom {
  var seed: Long
}
