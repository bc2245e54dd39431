// Stand-in for the editor SDK's thread-local delegate: one value per thread.
package ly.img.android.opengl.canvas.delegates

import kotlin.reflect.KProperty

class ThreadLocalInitable<T>(initializer: () -> T) {
  private val local = ThreadLocal.withInitial(initializer)
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = local.get()
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = local.set(value)
}
