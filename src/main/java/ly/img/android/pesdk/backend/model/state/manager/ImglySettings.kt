/*
 * Keeps a subclass's settings as an ordered list of delegated property values, each registered
 * when it is built, so they can be parceled and read back by position, dumped and restored for
 * undo, and locked by licence. Values start uninitialized; onCreate then locks or unlocks each
 * one. Parcel entries read before the subclass has created its values wait in parcelCache until
 * each value claims the entry at its own index.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable
import ly.img.android.pesdk.kotlin_extension.readSomething
import ly.img.android.pesdk.kotlin_extension.writeSomething

abstract class ImglySettings : Settings<Enum<*>> {

  var hasRevertibleValues: Boolean = false
    private set

  /**
   * Registration order is the index used for parcel entries, dumps and changeMarkerList, so
   * subclasses must declare their values in a stable order.
   */
  private var values: ArrayList<Value<*>> = arrayListOf()

  /**
   * Snapshot taken on first access; values registered after that are not in the array.
   */
  protected val changeMarkerList: Array<Boolean> by lazy { values.map { it.isHasChangesMarker }.toTypedArray() }

  /**
   * Dump slot i belongs to values[i], in the form chosen by that value's revert strategy.
   */
  protected fun createValueDump(): Array<Any?> {
    return Array(values.size) { values[it].createDump() }
  }

  /**
   * to check for non default flags
   */
  override fun hasNonDefaults(): Boolean {
    return values.firstOrNull { it.isDirty } != null
  }

  /**
   * Read by each value's init(); returning false locks every value at onCreate, so reads give
   * defaultValue and writes are ignored.
   */
  protected open fun isAllowedWithLicensed(): Boolean {
    return true
  }

  override fun onCreate() {
    super.onCreate()

    // Moves every value out of UNINITIALIZED, so assignments made before this neither mark dirty
    // nor dispatch events.
    values.forEach { it.init() }
  }

  /**
   * The dump must hold at least values.size entries; once any value reports a change the result
   * stays true, and ValueImp always reports true.
   */
  protected fun restoreValueDump(dump: Array<Any?>): Boolean {
    var allHasChanged = false
    values.forEachIndexed { index, value ->
      if (value.restoreDump(dump[index]) || allHasChanged) {
        allHasChanged = true
      }
    }
    return allHasChanged
  }

  protected inline fun <reified T> value(
    defaultValue: T,
    needsGsonSerialisation: Boolean = true,
    revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
    hasChangesMarker: Boolean = true,
    vararg callOnChange: String
  ): Value<T> {
    // Without Gson serialisation the class stays null, so the value is neither written with
    // content to a parcel nor read back from one.
    val persistentClass: Class<*>? = if (needsGsonSerialisation) T::class.java else null
    return ValueImp(defaultValue, persistentClass, revertStrategy, hasChangesMarker, callOnChange)
  }

  protected inline fun <reified T> value(
    defaultValue: T,
    needsGsonSerialisation: Boolean = true,
    revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
    hasChangesMarker: Boolean = true,
    onChange: String? = null
  ): Value<T> {
    val callOnChange: Array<String> = if (onChange == null) arrayOf() else arrayOf(onChange)
    val persistentClass: Class<*>? = if (needsGsonSerialisation) T::class.java else null
    return ValueImp(defaultValue, persistentClass, revertStrategy, hasChangesMarker, callOnChange)
  }

  /** A list value that stays the same object: its contents change in place. */
  protected inline fun <reified T : MutableList<I>, I> immutableValues(defaultValue: T): Value<T> =
    ValueImp(defaultValue, T::class.java, RevertStrategy.PRIMITIVE, true, arrayOf())

  private enum class LockState { UNLOCKED, LOCKED, UNINITIALIZED }

  inner class ValueImp<T>(
    private var value: T,
    override val persistentClass: Class<*>?,
    val revertStrategy: RevertStrategy,
    private val hasChangesMarker: Boolean,
    val callOnChange: Array<out String> = arrayOf()
  ) : Value<T> {

    constructor(value: T, persistentClass: Class<*>?, revertStrategy: RevertStrategy, hasChangesMarker: Boolean, callOnChange: String) :
      this(value, persistentClass, revertStrategy, hasChangesMarker, arrayOf(callOnChange))

    var defaultValue: T = value
    override var isDirty: Boolean = false
    private var state = LockState.UNINITIALIZED

    override val isHasChangesMarker: Boolean
      get() = hasChangesMarker

    init {
      // A value read from the parcel before this value was registered is applied here.
      (values.size.let { parcelCache.getOrNull(it) })?.let {
        readFrom(it)
        parcelCache[values.size] = null
        isDirty = true
      }

      values.add(this)

      hasRevertibleValues = hasRevertibleValues || revertStrategy != RevertStrategy.NONE
    }

    override fun readFrom(parcelValue: ParcelValue) {
      if (persistentClass != null) {
        // Collections are rebuilt as a new instance of persistentClass, which needs a no-argument
        // constructor, and filled with the parceled items; a non-collection parceled value leaves
        // it empty.
        if (Collection::class.java.isAssignableFrom(persistentClass)) {
          value = (persistentClass.newInstance() as MutableCollection<Any?>).apply {
            (parcelValue.value as? Collection<*>)?.let { addAll(it) }
          } as T
        } else value = parcelValue.value as T
      }
    }

    override fun createDump(): Any? = SaveState.createDumpByStrategy(value, revertStrategy)

    override fun init() {
      // When licensed, reads and writes use value; when not, value is cleared and reads return
      // defaultValue.
      if (isAllowedWithLicensed()) {
        defaultValue = null as T
        state = LockState.UNLOCKED
      } else {
        value = null as T
        state = LockState.LOCKED
      }
    }

    override fun restoreDump(dump: Any?): Boolean {
      val unwrappedDump = SaveState.unwrapDumpByStrategy(dump, revertStrategy)
      when (revertStrategy) {
        // The list is cleared in place and refilled with the layer settings of each history item
        // after reverting it; other items in the dump are dropped.
        RevertStrategy.SETTINGS_LIST_REVERT -> {
          (value as MutableList<Settings<*>>).apply {
            clear()
            (dump as List<*>).forEach { item ->
              if (item is SaveState.SettingsListHistoryItem) {
                item.revertState()
                add(item.layerSettings)
              }
            }
          }
        }
        RevertStrategy.REVERTIBLE_INTERFACE -> (value as? Revertible)?.revertState(unwrappedDump)
        RevertStrategy.NONE -> {
          /** nothing to do*/
        }
        else -> {
          value = unwrappedDump as T
        }
      }
      return true
    }

    override fun getValue(): T = value

    fun setValue(value: T) {
      this.value = value
    }

    override fun getValue(thisRef: Settings<*>, property: KProperty<*>): T = when (state) {
      LockState.LOCKED -> defaultValue
      LockState.UNLOCKED, LockState.UNINITIALIZED -> value
    }

    override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
      when (state) {
        LockState.LOCKED -> Log.i(
          "IMGLY", "INFO: Your current licence, doesn't allow to edit " +
            "${thisRef.javaClass.simpleName}. Your changes are ignored"
        )
        LockState.UNLOCKED -> {
          // Dirty only turns on: with a marker, setting 5 to 5 leaves it false, 5 to 6 sets it,
          // and 6 back to 5 keeps it true. Events fire even for equal values.
          isDirty = isDirty || (hasChangesMarker && this.value != value)
          this.value = value
          callOnChange.forEach { dispatchEvent(it) }
        }
        LockState.UNINITIALIZED -> {
          // Initial assignments before init() are taken as the starting value, not as user
          // changes.
          isDirty = false
          this.value = value
        }
      }
    }

  }

  interface Value<T> {
    val persistentClass: Class<*>?

    val isHasChangesMarker: Boolean

    fun readFrom(parcelValue: ParcelValue)

    fun createDump(): Any?

    fun init()

    fun restoreDump(dump: Any?): Boolean

    fun getValue(): T

    operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T

    operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)

    var isDirty: Boolean
  }

  private var parcelCache: MutableList<ParcelValue?> = mutableListOf()

  constructor() : super() {
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)

    // Count first, then one entry per value in registration order, which the parcel constructor
    // reads back by index.
    dest.writeInt(values.size)
    values.forEach {
      dest.writeParcelable(ParcelValue(it), 0)
    }
  }

  class ParcelValue : KParcelable {
    private val persistentClass: Class<*>?
    val value: Any?
    constructor(value: Value<*>) {
      this.persistentClass = value.persistentClass

      this.value = if (persistentClass != null) value.getValue() else null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeSerializable(persistentClass)
      dest.writeSomething(value, persistentClass)
    }

    constructor(parcel: Parcel) {
      this.persistentClass = parcel.readSerializable() as? Class<*>
      this.value = parcel.readSomething(persistentClass)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<ParcelValue> = object : Parcelable.Creator<ParcelValue> {
        override fun createFromParcel(source: Parcel): ParcelValue = ParcelValue(source)
        override fun newArray(size: Int): Array<ParcelValue?> = arrayOfNulls(size)
      }
    }
  }

  protected constructor(parcel: Parcel?) : super(parcel) {
    if (parcel != null) {
      val loader = ParcelValue::class.java.classLoader

      for (i in 0 until parcel.readInt()) {
        parcelCache.add(parcel.readParcelable(loader))
      }

      // For subclass values this list is still empty here; the loop applies entries only to values
      // already registered.
      values.forEachIndexed { index, value ->
        value.readFrom(parcelCache[index]!!)
        parcelCache[index] = null
      }
    }
  }
}
