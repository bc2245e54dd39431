package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import kotlin.reflect.KProperty
import ly.img.android.IMGLYProduct
import ly.img.android.c_2
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.IntentHelper

/**
 * Class helper to read an [Activity.RESULT_OK] from the PESDK
 *
 */
class EditorSDKResult(var intent: Intent) {

    class NotAnImglyResultException : RuntimeException("This intent is not an EditorSDKResult.")

    /**
     * Any intent without the marker extra set to true is rejected here, so a plain intent cannot
     * be read as a result.
     */
    init {
        if (!intent.getBooleanExtra(IS_IMGLY_RESULT_EXTRA, false)) {
            throw NotAnImglyResultException()
        }
    }

    private fun notifyUrlToGallery(uri: Uri?) {
        // A null uri sends no broadcast.
        uri?.let {
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, it).let { mediaScanIntent ->
                c_2.b().sendBroadcast(mediaScanIntent)
            }
        }
    }

    /**
     * Evaluated once, on first read; later changes to either uri are not reflected. Two null uris
     * count as equal.
     */
    val resultIsDifferentThenSource by lazy {
        resultUri != sourceUri
    }

    /**
     * Notify the android gallery app about one or more images
     */
    fun notifyGallery(withUris: Int) {
        // Flags are negative masks combined with `and`, so the inverted value holds the selected bits.
        val tmp = withUris.inv()

        // With UPDATE_SOURCE and UPDATE_RESULT combined: -2 and -3 = -4, inverted 3; 3 and 1
        // selects the source, 3 and 2 selects the result.
        if ((tmp and UPDATE_SOURCE.inv()) != 0) {
            notifyUrlToGallery(sourceUri)
        }

        if ((tmp and UPDATE_RESULT.inv()) != 0) {
            notifyUrlToGallery(resultUri)
        }
    }

    private enum class Extra(id: String? = null) {
        RESULT_STATUS,
        SETTINGS_LIST,
        SOURCE_URI,
        RESULT_URI,
        PRODUCT,
        ;

        /**
         * No entry passes an id, so id equals name, which keeps the LegacySupport keys matching
         * the stored keys.
         */
        var id: String = id ?: name

        @Suppress("UNCHECKED_CAST")
        inline operator fun <reified T> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T {
            // The cast is unchecked, so a stored value of another type fails only where the
            // property is used.
            return IntentHelper.read(thisRef.intent, id, T::class) as T
        }

        inline operator fun <reified T> setValue(thisRef: EditorSDKResult, property: KProperty<*>, value: T) {
            IntentHelper.write(thisRef.intent, id, T::class, value)
        }
    }

    object LegacySupport {
        @JvmField
        val SETTINGS_LIST = Extra.SETTINGS_LIST.name
        @JvmField
        val SOURCE_IMAGE_URI = Extra.SOURCE_URI.name
        @JvmField
        val RESULT_IMAGE_URI = Extra.RESULT_URI.name
    }

    var product: IMGLYProduct by Extra.PRODUCT
        internal set

    var sourceUri: Uri? by Extra.SOURCE_URI
        internal set

    var resultUri: Uri? by Extra.RESULT_URI
        internal set

    var settingsList: SettingsList by Extra.SETTINGS_LIST
        internal set

    var resultStatus: Status by Extra.RESULT_STATUS
        internal set

    @Suppress("unused")
    enum class Status {
        /**
         * Canceled by the user with the cancel button
         */
        CANCELED,

        /**
         * Canceled by the system shut-down the activity within the editor. (Multiwindow mode for example)
         */
        CANCELED_BY_SYSTEM,

        /**
         * The changes of the user get merged with the previous settings List, but no image was exported
         */
        DONE_WITHOUT_EXPORT,

        /**
         * The export has been started
         */
        EXPORT_STARTED,

        /**
         * Both Results are written and everything is ready
         */
        EXPORT_DONE,
    }

    class Builder @JvmOverloads constructor(val status: Status, var intent: Intent = Intent()) {

        /**
         * Must run before `result` is built, because the EditorSDKResult init throws unless this
         * extra is already true; initializers run in declaration order.
         */
        init {
            intent.putExtra(IS_IMGLY_RESULT_EXTRA, true)
        }

        private val result = EditorSDKResult(intent)

        init {
            result.resultStatus = status
        }

        fun changeStatus(status: Status) {
            result.resultStatus = status
        }

        fun setProduct(value: IMGLYProduct) {
            result.product = value
        }

        /**
         * A null uri leaves any earlier value in place; this builder cannot clear a uri.
         */
        fun setResultUri(uri: Uri?) {
            if (uri != null) {
                result.resultUri = uri
            }
        }

        fun setSettingsList(value: SettingsList) {
            result.settingsList = value
        }

        fun setSourceUri(uri: Uri?) {
            if (uri != null) {
                result.sourceUri = uri
            }
        }
    }

    companion object {
        /**
         * If this key exists with the boolean flag true in the hosting activity is result vom [EditorSDKResult].
         */
        const val IS_IMGLY_RESULT_EXTRA = "IS_IMGLY_RESULT"

        /**
         * Flag to update the [MediaScannerConnection] with the fileUrl of the result image.
         */
        const val UPDATE_RESULT: Int = -0x3

        /**
         * Flag to update the [MediaScannerConnection] with the fileUrl of the source image.
         */
        const val UPDATE_SOURCE: Int = -0x2
    }

    /** Annotate that all function and property which need to be updated by the user */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class ToUpdate

}
