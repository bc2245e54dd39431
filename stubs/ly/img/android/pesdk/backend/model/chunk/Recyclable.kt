// Stand-in for the editor SDK's recyclable chain. Nothing is pooled here, so recycling has nothing to do.
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {
  infix fun setAlsoRecyclable(recyclable: Recyclable?) {}

  fun recycle() {}
}
