// Stand-in for the editor SDK's option items: an entry of a tool's quick-option bar, with an id, a name and an icon.
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import ly.img.android.e_2
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

abstract class OptionItem : Parcelable {
  val id: Int
  val name: String
  val imageSource: ImageSource?

  constructor(id: Int, nameId: Int, imageSource: ImageSource?) : this(id, e_2.c().getString(nameId), imageSource)

  constructor(id: Int, name: String, imageSource: ImageSource?) {
    this.id = id
    this.name = name
    this.imageSource = imageSource
  }

  @Suppress("DEPRECATION")
  protected constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readParcelable(ImageSource::class.java.classLoader))

  /** The list item layout that shows this option. */
  open val layout: Int get() = R.layout.imgly_list_item_quick_option

  open val isSelectable: Boolean get() = true

  /** Fills the item's view. */
  open fun onBind(item: View) {
    item.contentDescription = name
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(id)
    dest.writeString(name)
    dest.writeParcelable(imageSource, flags)
  }
}

/** One of the focus tool's modes, by its id (the FocusSettings.MODE order). */
class FocusOption(id: Int) : OptionItem(id, "", null) {
  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<FocusOption> {
      override fun createFromParcel(source: Parcel) = FocusOption(source.readInt())
      override fun newArray(size: Int) = arrayOfNulls<FocusOption>(size)
    }
  }
}

/** A tool of the main menu, opened by its id. */
class ToolItem(val toolId: String, nameId: Int, imageSource: ImageSource?) : OptionItem(0, nameId, imageSource) {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(toolId)
  }
}

/** Undo (0) or redo (1) in the quick-option bar. */
class HistoryOption(id: Int, drawable: Int, enabled: Boolean) : ToggleOption(id, drawable, enabled)

/** An empty item that takes up the room left in the quick-option bar. */
class SpaceFillItem(id: Int) : OptionItem(id, "", null) {
  override val isSelectable get() = false
}
