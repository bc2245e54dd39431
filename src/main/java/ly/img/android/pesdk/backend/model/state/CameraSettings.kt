/*
 * Holds camera capture configuration: whether to open the editor after capture, a background RGBA
 * colour, an optional GPS location provider class, and where the captured picture goes. Most
 * fields are ValueImp-delegated properties. The colour and output setters change them and then
 * dispatch the matching Event key so listeners can react. The output setters set outputType
 * together with outputUri, and CameraState.prepareOutputUri reads these to choose the capture
 * destination. Instances are Parcelable through CREATOR and the parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.acs.GPSLocationProvider
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class CameraSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    object Event {
        private const val CLASS = "CameraSettings"
        /**
         * Event keys are the class name joined to the event name, e.g.
         * "CameraSettings.BACKGROUND_COLOR".
         */
        const val BACKGROUND_COLOR = "${CLASS}.BACKGROUND_COLOR"
        const val OUTPUT_PATH = "${CLASS}.OUTPUT_PATH"
    }

    var doOpenEditorAfterCapture: Boolean by ValueImp(true, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)

    /**
     * Stored as red, green, blue, alpha floats and defaults to opaque black; the
     * setBackgroundRGBColor methods write into this array in place rather than assigning a new
     * one.
     */
    var backgroundColor: FloatArray by ValueImp(floatArrayOf(0f, 0f, 0f, 1f), FloatArray::class.java, RevertStrategy.PRIMITIVE, true)
        private set

    private var gpsLocationProvider: GPSLocationProvider? = null
    private var gpsLocationProviderClass: Class<out GPSLocationProvider>? by ValueImp(null, Class::class.java, RevertStrategy.PRIMITIVE, true)

    fun setGPSLocationProvider(c: Class<out GPSLocationProvider>?) = apply { gpsLocationProviderClass = c }

    // Instantiated once from the configured provider class and cached afterwards.
    val locationProvider: GPSLocationProvider? get() = gpsLocationProvider ?: gpsLocationProviderClass?.let {
        // Needs an accessible no-argument constructor; if instantiation fails the getter returns
        // null, and since a cached null does not stop the elvis branch, the next read tries again.
        try {
            it.newInstance()
        } catch (e: InstantiationException) {
            e.printStackTrace(); null
        } catch (e: IllegalAccessException) {
            e.printStackTrace(); null
        }
    }.also { gpsLocationProvider = it }

    var outputFolder: String? by ValueImp(null, String::class.java, RevertStrategy.PRIMITIVE, true)
    var outputName: String? by ValueImp(null, String::class.java, RevertStrategy.PRIMITIVE, true)
    var outputUri: Uri? by ValueImp(null, Uri::class.java, RevertStrategy.PRIMITIVE, true)
    var outputType: OutputType by ValueImp(OutputType.TEMP, OutputType::class.java, RevertStrategy.PRIMITIVE, true)
        private set

    var isOpenEditorAfterCapture: Boolean
        get() = doOpenEditorAfterCapture
        set(value) {
            doOpenEditorAfterCapture = value
        }

    fun setBackgroundRGBColor(backgroundColor: FloatArray) = apply {
        // Only the first three entries are copied, so a fourth (alpha) value passes this check but
        // the stored alpha stays as it was.
        require(backgroundColor.size == 3 || backgroundColor.size == 4) {
            ("BackgroundColor array must have size 3 for RGB or size 4 RGBA, in range of 0f - 1f")
        }
        this.backgroundColor[0] = backgroundColor[0]
        this.backgroundColor[1] = backgroundColor[1]
        this.backgroundColor[2] = backgroundColor[2]
        dispatchEvent(Event.BACKGROUND_COLOR)
    }

    /**
     * Converts 0–255 channels to 0–1, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0; the int's
     * alpha byte is not used.
     */
    fun setBackgroundRGBColor(color: Int) = apply {
        backgroundColor.let {
            it[0] = Color.red(color) / 255f
            it[1] = Color.green(color) / 255f
            it[2] = Color.blue(color) / 255f
        }
        dispatchEvent(Event.BACKGROUND_COLOR)
    }

    fun setOutputToUri(uri: Uri?) {
        outputType = OutputType.USER_URI
        outputUri = uri
        dispatchEvent(Event.OUTPUT_PATH)
    }

    fun setOutputToTemp() {
        outputType = OutputType.TEMP
        outputUri = null
        dispatchEvent(Event.OUTPUT_PATH)
    }

    /**
     * Keeps folder and name for later file naming; outputUri is cleared because the gallery URI is
     * generated only when CameraState.prepareOutputUri runs.
     */
    fun setOutputToGallery(
            folder: String = Environment.DIRECTORY_DCIM,
            name: String = "camera_<yyyy_MM_dd_HH_mm_ss>"
    ) {
        outputFolder = folder
        outputName = name
        outputType = OutputType.GALLERY_URI
        outputUri = null
        dispatchEvent(Event.OUTPUT_PATH)
    }

    override fun hasNonDefaults(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CameraSettings> = object : Parcelable.Creator<CameraSettings> {
            override fun createFromParcel(source: Parcel) = CameraSettings(source)

            override fun newArray(size: Int): Array<CameraSettings?> = arrayOfNulls(size)
        }
    }

}
