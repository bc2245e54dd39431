/*
 * Tracks the live camera state: facing, flash mode and HDR are kept in PrefManger preferences
 * whose keys and defaults come from PROPERTIES, while outputUri holds the destination of the next
 * picture. Each setter writes its preference first and then dispatches its Event key. The notify
 * methods only dispatch events for UI steps such as the photo roll, filter panel, readiness and
 * picture taking. prepareOutputUri turns the output choice stored in CameraSettings into a
 * concrete URI before running the caller's block. Instances are Parcelable through CREATOR.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.IOException
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.PrefManger
import ly.img.android.pesdk.utils.StorageUtils

class CameraState(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Not a preference; set by prepareOutputUri, and it keeps its previous value if temp file
     * creation fails.
     */
    var outputUri: Uri? = null
    private val isHDR = PrefManger.Config.BooleanPref(PROPERTIES.HDR_ON)
    var flashModePref = PrefManger.Config.EnumPref<FlashMode>(PROPERTIES.FLASH_MODE)
    private var cameraFacingPref = PrefManger.Config.EnumPref<CameraFacing>(PROPERTIES.CAMERA_FACING)

    val cameraFacing: CameraFacing get() = cameraFacingPref.get()
    val flashMode: FlashMode get() = flashModePref.get()
    fun isHDROn() = isHDR.get()

    /**
     * Each constant's name is its preference key and its argument the default: HDR off, flash
     * AUTO, back camera.
     */
    private enum class PROPERTIES private constructor(o: Any) : PrefManger.TYPE_PROPERTY {
        HDR_ON(false),
        FLASH_MODE(FlashMode.AUTO),
        CAMERA_FACING(CameraFacing.BACK);

        @JvmField
        val config: PrefManger.PropertyConfig = PrefManger.PropertyConfig(name, o)

        override fun getConfig(): PrefManger.PropertyConfig = config
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "CameraState"
        const val PHOTO_ROLL_OPEN = "$CLASS.PHOTO_ROLL_OPEN"
        const val FILTER_PANEL_OPEN = "$CLASS.FILTER_PANEL_OPEN"
        const val FILTER_PANEL_CLOSE = "$CLASS.FILTER_PANEL_CLOSE"
        const val PHOTO_ROLL_CANCELED = "$CLASS.PHOTO_ROLL_CANCELED"

        const val CAMERA_FACE_SWITCH = "$CLASS.CAMERA_FACE_SWITCH"
        const val FLASH_MODE = "$CLASS.FLASH_MODE"
        const val HDR_MODE = "$CLASS.HDR_MODE"

        const val IS_READY = "$CLASS.IS_READY"

        const val PICTURE_TAKE = "$CLASS.PICTURE_TAKE"
        const val PICTURE_TAKEN = "$CLASS.PICTURE_TAKEN"
    }

    /**
     * Runs block after outputUri is set for the configured OutputType; TEMP and USER_URI run it at
     * once, GALLERY_URI only inside the generateGalleryUri callback, so callers should read
     * outputUri from within block.
     */
    fun prepareOutputUri(activity: Activity, block: () -> Unit) {
        val settings = getStateModel(CameraSettings::class)
        val type = settings.outputType

        when (type) {
            OutputType.TEMP -> {
                try {
                    // Creates an empty file with prefix imgly_ and suffix .jpg in the default temp
                    // directory; on IOException the error is printed and block still runs with the
                    // old outputUri.
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", ".jpg"))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                block.invoke()
            }
            OutputType.USER_URI -> {
                // Copied as is, so a null URI in CameraSettings reaches block as null.
                outputUri = settings.outputUri
                block.invoke()
            }
            OutputType.GALLERY_URI -> {
                // A missing folder becomes an empty string and a missing name the current time in
                // milliseconds, which SaveSettings.convertFileName then turns into the file name.
                StorageUtils.generateGalleryUri(
                        activity,
                        ExportFormat.IMAGE_JPEG,
                        settings.outputFolder ?: "",
                        SaveSettings.convertFileName(settings.outputName
                                ?: "${System.currentTimeMillis()}")
                ) {
                    outputUri = it
                    block.invoke()
                }
            }
        }
    }

    fun setCameraFacing(cameraFacing: CameraFacing) {
        cameraFacingPref.set(cameraFacing)
        dispatchEvent(Event.CAMERA_FACE_SWITCH)

    }

    fun setFlashMode(flashMode: FlashMode) {
        flashModePref.set(flashMode)
        dispatchEvent(Event.FLASH_MODE)
    }

    fun setHDROn(z: Boolean) {
        isHDR.set(z)
        dispatchEvent(Event.HDR_MODE)
    }

    /**
     * These notify methods change no state; they only broadcast their event to listeners.
     */
    fun notifyPhotoRollOpen() = dispatchEvent(Event.PHOTO_ROLL_OPEN)
    fun notifyFilterPanelOpen() = dispatchEvent(Event.FILTER_PANEL_OPEN)
    fun notifyFilterPanelClose() = dispatchEvent(Event.FILTER_PANEL_CLOSE)
    fun notifyPhotoRollCanceled() = dispatchEvent(Event.PHOTO_ROLL_CANCELED)

    fun notifyIsReady() = dispatchEvent(Event.IS_READY)

    fun notifyPictureTake() = dispatchEvent(Event.PICTURE_TAKE)
    fun notifyPictureTaken() = dispatchEvent(Event.PICTURE_TAKEN)

    override fun hasNonDefaults(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraState> = object : Parcelable.Creator<CameraState> {
            override fun createFromParcel(source: Parcel) = CameraState(source)

            override fun newArray(size: Int): Array<CameraState?> = arrayOfNulls(size)
        }
    }
}
