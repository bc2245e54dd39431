package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.e_2
import ly.img.android.j
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Provide all settings to configure the editor for a specific image.
 */
open class EditorLoadSettings : ImglySettings {
    /**
     * Resolved once on first access and reused; the `settings` getter below reads through it.
     */
    private val settingsModel: LoadSettings by lazy {
        getStateModel(LoadSettings::class.java)
    }
    /**
     * Resolved once on first access; the `state` getter below reads through it, as do all the size
     * and format properties.
     */
    private val stateModel: LoadState by lazy {
        getStateModel(LoadState::class.java)
    }

    /**
     * Returns the image aspect ratio (width/height) if the image is loaded.
     */
    val imageAspect: Double
        get() = state.sourceSize.aspect.toDouble()


    /**
     * Returns the [ImageFileFormat] of the image to load.
     */
    val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * The source Uri of the image.
     */
    var imageSource: Uri?
        get() = settings.getSource()
        set(uri) {
            settings.setSource(uri)
        }

    /**
     * The raw pixel bitmap used as input. This image may not be the final image.
     */
    val previewImage: Bitmap
        get() = getPreviewImage(DEFAULT_IMAGE_SOURCE)

    /**
     * Returns the real width of the source image. This value may differ from [sourceWidth].
     */
    val realImageSourceWidth: Int
        get() = state.sourceSize.realWidth

    /**
     * Returns the real height of the source image. This value may differ from [sourceHeight].
     */
    val realImageSourceHeight: Int
        get() = state.sourceSize.realHeight

    /**
     * Returns the source angle that can be used for landscape images if the show orientation is portrait. This
     * angle is asserted from the image meta data.
     */
    val sourceAngle: Int
        get() = state.sourceSize.rotation

    /**
     * Returns the width of the source image after applying the source angle [sourceAngle].
     */
    val sourceWidth: Int
        get() = state.sourceSize.width

    /**
     * Delegates to LoadSettings and returns this, so calls can be chained.
     */
    private fun setSource(uri: Uri): EditorLoadSettings {
        settings.setSource(uri)
        return this
    }

    /**
     * Set the source image as Uri.
     *
     * @param imagePath the Uri of the image to show
     * @return this for chaining
     */
    fun setImageSource(imagePath: Uri): EditorLoadSettings {
        setSource(imagePath)
        return this
    }

    /**
     * Returns the height of the source image after applying the source angle [sourceAngle]
     */
    val sourceHeight: Int
        get() = state.sourceSize.height

    /**
     * Returns true if the size of the source image is known.
     */
    fun hasSize(): Boolean {
        // A zero size means the source info has not been read yet, so the size getters are not
        // meaningful.
        return !state.sourceSize.isZero
    }

    /**
     * Returns true if the source image to edit failed completely.
     *
     * @return true if the image is broken or some thing similar of that.
     */
    val isSourceBroken: Boolean
        get() = state.sourceType == LoadState.SourceType.BROKEN

    /**
     * Returns true if the given chunk Rect is completely outside the bounds of the source image.
     *
     * @param chunkRect to check
     * @return true if the given chunk Rect is completely outside the bounds of the source image.
     */
    fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        // A broken source never reports a rect as outside. Rects narrower or shorter than 2 px
        // always count as outside. Right and bottom are exclusive, so a rect with left ==
        // realImageSourceWidth is already outside.
        return !isSourceBroken && (chunkRect.width() < 2 || chunkRect.height() < 2 ||
                chunkRect.right <= 0 || chunkRect.bottom <= 0 ||
                chunkRect.left >= realImageSourceWidth || chunkRect.top >= realImageSourceHeight)
    }

    /**
     * Returns the raw pixel bitmap used as input. This image may not be the final image, used the fallBackFilterBitmap in
     * that case.
     *
     * @param fallBackFilterBitmap the bitmap to return in case loading the stateModel source bitmap is not possible.
     */
    fun getPreviewImage(fallBackFilterBitmap: ImageSource): Bitmap {
        // The fallback size is 64 scaled by display density: at density 2.0, filterSize is 128 px.
        val density = e_2.c().displayMetrics.density
        val filterSize = (64 * density).roundToInt()

        // Order of attempts: the loaded source first, then the fallback image, then a blank
        // bitmap, so the result is never null.
        var bitmap = state.imageSource?.getBitmap(64, 64, false)
        if (bitmap == null)
            bitmap = fallBackFilterBitmap.getBitmap(filterSize, filterSize, false)

        if (bitmap == null)
            // Copied as a mutable ARGB_8888 bitmap, so callers never get the shared NOTHING_BITMAP
            // instance itself.
            bitmap = BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)

        return bitmap
    }

    private val settings: LoadSettings
        get() = settingsModel

    private val state: LoadState
        get() = stateModel

    /**
     * These load settings are always reported as unchanged from their defaults.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super() {

    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    object Event {
        /**
         * Dispatches if the source image was updated.
         */
        @LegacyEvent(original = "LoadSettings.SOURCE")
        const val SOURCE_IMAGE = "EditorLoadSettings_SOURCE_IMAGE"

        /**
         * Dispatches if the image to edit could not loaded successfully.
         */
        @LegacyEvent(original = "LoadState.SOURCE_IS_BROKEN")
        const val IMAGE_IS_BROKEN = "EditorLoadSettings_IMAGE_IS_BROKEN"

        /**
         * Dispatches if the image informations changed.
         */
        @LegacyEvent(original = "LoadState.SOURCE_INFO")
        const val SOURCE_IMAGE_INFO = "EditorLoadSettings_SOURCE_IMAGE_INFO"
    }

    companion object {
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(j.imgly_filter_preview_photo)

        /**
         * The preferred preview resolution in dpi.
         */
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64

        /**
         * Required by Parcelable; it rebuilds the instance through the protected Parcel
         * constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(source: Parcel): EditorLoadSettings {
                return EditorLoadSettings(source)
            }

            override fun newArray(size: Int): Array<EditorLoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }


}
