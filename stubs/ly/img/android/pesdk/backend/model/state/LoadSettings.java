// Stand-in for the editor SDK's LoadSettings: the Uri of the image the editor opens.
package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class LoadSettings extends ImglySettings {
    public static final String SOURCE = "LoadSettings.SOURCE";

    private Uri source;

    public LoadSettings() {
        super();
    }

    protected LoadSettings(Parcel in) {
        super(in);
        source = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(source, flags);
    }

    public Uri getSource() {
        return source;
    }

    public void setSource(Uri source) {
        this.source = source;
        dispatchEvent(SOURCE);
    }

    public static final Parcelable.Creator<LoadSettings> CREATOR = new Parcelable.Creator<LoadSettings>() {
        public LoadSettings createFromParcel(Parcel in) {
            return new LoadSettings(in);
        }

        public LoadSettings[] newArray(int size) {
            return new LoadSettings[size];
        }
    };
}
