// Stand-in for the editor SDK's parcel class header: the class name, checked on read.
package ly.img.android.s

import android.os.Parcel

object a {
  @JvmStatic fun b(c: Class<*>, dest: Parcel) = dest.writeString(c.name)
  @JvmStatic fun a(c: Class<*>, source: Parcel) = check(source.readString() == c.name) { "Parcel of ${c.name} expected" }
}
