// Stand-in for the editor SDK's emoticon sticker pack: one category with plain placeholder stickers.
package ly.img.android.pesdk.assets.sticker.emoticons

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

object StickerPackEmoticons {
  @JvmStatic fun getStickerCategory() = StickerCategoryItem("imgly_sticker_category_emoticons", 0, ImageSource.create(R.drawable.imgly_sticker_emoticons_smile),
    arrayOf(ImageStickerItem("imgly_sticker_emoticons_smile", 0, ImageSource.create(R.drawable.imgly_sticker_emoticons_smile))))
}
