// Stand-in for the editor SDK's photo-editor settings list: a SettingsList of the PESDK product.
package ly.img.android.pesdk

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class PhotoEditorSettingsList : SettingsList {
  constructor() : super(IMGLYProduct.PESDK)

  private constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField val CREATOR = object : Parcelable.Creator<PhotoEditorSettingsList> {
      override fun createFromParcel(source: Parcel) = PhotoEditorSettingsList(source)
      override fun newArray(size: Int) = arrayOfNulls<PhotoEditorSettingsList>(size)
    }
  }
}
