// Stand-in for the editor SDK's crop aspect asset: a fixed width:height ratio, or free crop.
package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CropAspectAsset extends AbstractAsset {
    public static final CropAspectAsset FREE_CROP = new CropAspectAsset("imgly_crop_free", 0, 0, false);

    private final int cropWidth;
    private final int cropHeight;
    private final boolean hasFixedSize;

    public CropAspectAsset(String id, int cropWidth, int cropHeight, boolean hasFixedSize) {
        super(id);
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.hasFixedSize = hasFixedSize;
    }

    protected CropAspectAsset(Parcel in) {
        super(in);
        cropWidth = in.readInt();
        cropHeight = in.readInt();
        hasFixedSize = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(cropWidth);
        dest.writeInt(cropHeight);
        dest.writeInt(hasFixedSize ? 1 : 0);
    }

    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return CropAspectAsset.class;
    }

    public boolean isFreeCrop() {
        return cropWidth <= 0 || cropHeight <= 0;
    }

    /** width / height; -1 for free crop, which has no ratio. */
    public Float getAspect() {
        return isFreeCrop() ? -1f : cropWidth / (float) cropHeight;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public boolean isHasFixedSize() {
        return hasFixedSize;
    }

    public boolean isMaskedCrop() {
        return false;
    }

    public boolean shouldExportCropMask() {
        return false;
    }

    public int getCropMaskColor() {
        return 0;
    }

    public float getCropMaskCornerRadius() {
        return 0.5f;
    }

    public static final Parcelable.Creator<CropAspectAsset> CREATOR = new Parcelable.Creator<CropAspectAsset>() {
        public CropAspectAsset createFromParcel(Parcel in) {
            return new CropAspectAsset(in);
        }

        public CropAspectAsset[] newArray(int size) {
            return new CropAspectAsset[size];
        }
    };
}
