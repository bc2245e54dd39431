package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * PhotoEditor save settings
 */
class PhotoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    // SETTINGS VALUES
//region

    fun setExportFormat(imageExportFormat: ImageExportFormat) {
        // Passes the format's exportFormat value on to the other setExportFormat overload.
        setExportFormat(imageExportFormat.exportFormat)
    }

    /**
     * Unlike jpegQuality, no event name is given here. RevertStrategy.NONE is used here, as for
     * jpegQuality, rather than PRIMITIVE.
     */
    var exifMode: ExifMode by ValueImp(ExifModeCopyAll(), ExifMode::class.java, RevertStrategy.NONE, true)
    /**
     * The default of 80 is not range-checked in this class, so this setter passes any Int through.
     */
    var jpegQuality: Int by ValueImp(80, Int::class.javaObjectType, RevertStrategy.NONE, true, Event.JPEG_QUALITY)

//endregion


    /**
     * Events of [PhotoEditorSaveSettings]
     */
    @ImglyEvents
    object Event {

        /**
         * Fired if the export of an image starts.
         */
        const val EXPORT_START = "EditorSaveState.EXPORT_START"
        /**
         * Fired if the export is finished.
         */
        const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"

        /**
         * Fired if the [jpegQuality] was changed.
         */
        const val JPEG_QUALITY = "AbstractSaveSettings.JPEG_QUALITY"

        /**
         * Fired if the output uri was changed.
         */
        const val OUTPUT_URI = "AbstractSaveSettings.OUTPUT_URI"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            // The constructor also accepts null, which gives fresh defaults; this path always
            // passes the parcel.
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<PhotoEditorSaveSettings>(size)
        }
    }
}
