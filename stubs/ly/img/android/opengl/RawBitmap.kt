// Stand-in for the editor SDK's raw pixel buffer.
package ly.img.android.opengl

class RawBitmap(val width: Int, val height: Int) {
  val data = IntArray(width * height)
  fun copyToArray(target: IntArray) = data.copyInto(target)
}
