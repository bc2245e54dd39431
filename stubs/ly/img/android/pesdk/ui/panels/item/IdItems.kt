// Stand-in for the editor SDK's list items kept by id: colours, frames, sticker categories and stickers,
// and the options of the frame and sticker tools.
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.e_2
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset

/** An item with an id, a name and a thumbnail. */
abstract class AbstractIdItem(val id: String, val name: String, val thumbnailSource: ImageSource?) : Parcelable {
  constructor(id: String, nameId: Int, thumbnailSource: ImageSource?) : this(id, if (nameId == 0) "" else e_2.c().getString(nameId), thumbnailSource)

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(name)
    dest.writeParcelable(thumbnailSource, flags)
  }
}

/** A colour to pick, with its name. */
open class ColorItem(nameId: Int, val data: ColorAsset?) : AbstractIdItem("imgly_color_${data?.color}", nameId, null)

/** The pipette: a colour taken from the image. */
class ColorPipetteItem(nameId: Int) : ColorItem(nameId, null)

/** A frame to pick. */
class FrameItem(id: String, nameId: Int, thumbnailSource: ImageSource?, val frameAsset: FrameAsset) : AbstractIdItem(id, nameId, thumbnailSource)

/** A sticker to pick. */
class ImageStickerItem(id: String, nameId: Int, thumbnailSource: ImageSource?) : AbstractIdItem(id, nameId, thumbnailSource)

/** A category of stickers. */
class StickerCategoryItem(id: String, nameId: Int, thumbnailSource: ImageSource?, stickers: Array<ImageStickerItem>) : AbstractIdItem(id, nameId, thumbnailSource) {
  val stickerList = ArrayList(stickers.asList())
}

/** The entry that adds a sticker of the user's own. */
class PersonalStickerAddItem : AbstractIdItem("imgly_sticker_personal_add", 0, null)

/** An option of the frame tool. */
class FrameOption(id: Int, nameId: Int, imageSource: ImageSource) : OptionItem(id, nameId, imageSource)

/** An option of the sticker tool, by its id. */
class StickerOption(id: Int) : OptionItem(id, "", null)

/** A colour option of the sticker tool (ink or tint), showing its colour. */
class StickerColorOption(id: Int, val color: Int) : OptionItem(id, "", null)

/** A button of the quick-option bar. */
class QuickOptionItem(id: Int, nameId: Int, image: ImageSource) : OptionItem(id, nameId, image)

/** Fixed room, in dp, in the quick-option bar. */
class SpaceItem(val widthInDp: Int) : OptionItem(0, "", null) {
  override val isSelectable get() = false
}

/** A filter to pick. */
class FilterItem(id: String, nameId: Int, thumbnailSource: ImageSource?, val filterAsset: ly.img.android.pesdk.backend.filter.FilterAsset) : AbstractIdItem(id, nameId, thumbnailSource)

/** A font to pick. */
class FontItem(id: String, name: String, val fontAsset: ly.img.android.pesdk.backend.model.config.FontAsset) : AbstractIdItem(id, name, null)

/** An overlay to pick. */
class OverlayItem(id: String, nameId: Int, thumbnailSource: ImageSource?, val overlayAsset: ly.img.android.pesdk.backend.model.config.OverlayAsset) : AbstractIdItem(id, nameId, thumbnailSource)

/** An option of the brush tool. */
open class BrushOption : OptionItem {
  constructor(id: Int, nameId: Int, imageSource: ImageSource) : super(id, nameId, imageSource)
  protected constructor(id: Int) : super(id, "", null)
}

/** The brush colour option, showing its colour. */
class BrushColorOption(id: Int, val color: Int) : BrushOption(id)
