// Stand-in for the editor SDK's shape sticker pack: one category with plain placeholder stickers.
package ly.img.android.pesdk.assets.sticker.shapes

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

object StickerPackShapes {
  @JvmStatic fun getStickerCategory() = StickerCategoryItem("imgly_sticker_category_shapes", 0, ImageSource.create(R.drawable.imgly_sticker_shapes_circle),
    arrayOf(ImageStickerItem("imgly_sticker_shapes_circle", 0, ImageSource.create(R.drawable.imgly_sticker_shapes_circle))))
}
