package ly.img.android.pesdk.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 * This is the base class for the Intent builder used to start Activities from the PhotoEditor Core.
 *
 * @see EditorBuilder
 *
 * @see EditorActivity
 *
 * @see CameraPreviewBuilder
 *
 * @see CameraPreviewActivity
 *
 */
abstract class ImgLyIntent : Parcelable {



    /**
     * @property intent This is the wrapped [Intent] that is used to start an activity.
     */
    protected var intent: Intent

    protected enum class Extra {
        SETTINGS_LIST
    }

    /**
     * Returns the [SettingsList].

     * @return [SettingsList]
     * *
     * @throws RuntimeException Throws an RuntimeException if no settings list is found in the intent.
     */
    @get:JvmName("internal_getSettingsList")
    val settingsList: SettingsList
        get() {
            // Null when the SETTINGS_LIST extra is missing or its bundle holds no entry under
            // BUNDLE_EXTRA.
            var settings = unwrapBundle(intent.getBundleExtra(Extra.SETTINGS_LIST.name))
            if (settings == null) {
                throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
            }
            return settings
        }

    /**
     * Name of the [BroadcastReceiver] the operation result will be send to
     */
    val broadcastName: String?
        get() = intent.getStringExtra(BROADCAST_NAME)

    /**
     * Permission needed by `android:permission` to receive the broadcasted operation result
     */
    val broadcastPermissionName: String?
        get() = intent.getStringExtra(BROADCAST_PERMISSION_NAME)


    /**
     * @param settingsList the [SettingsList]
     * *
     * @return the [ImgLyIntent]
     */
    protected open fun setSettingsList(settingsList: SettingsList): ImgLyIntent {
        // Replaces any settings list set earlier on this intent.
        intent.removeExtra(Extra.SETTINGS_LIST.name)
        intent.putExtra(Extra.SETTINGS_LIST.name, wrapBundle(settingsList))
        return this
    }

    /**
     * @param broadcastReceivingName set Action name for the [BroadcastReceiver]
     * *
     * @param permissions runtime permissions that are requested before the activity is started
     * *
     */
    protected fun startActivityForBroadcast(delegator: ResultDelegator, broadcastReceivingName: String?, permissions: Array<String>) {
        // Only permissions declared in the manifest are checked, so an undeclared one never blocks
        // the start.
        val neededPermissions = filterByManifestPermission(
                delegator.getContext(),
                permissions
        )

        // Runs before the intent is changed or the activity is started.
        RenderServiceDispatcher.errorIfUnavailable()

        intent.putExtra(BROADCAST_NAME, broadcastReceivingName)
        // Sets the default only when no permission name is present, so a name set earlier is kept.
        if (!intent.hasExtra(BROADCAST_PERMISSION_NAME)) {
            intent.putExtra(BROADCAST_PERMISSION_NAME, DEFAULT_BROADCAST_PERMISSION)
        }

        // If all needed permissions are held, the activity starts at once without a request.
        if (PermissionRequest.hasAllPermission(delegator.getContext(), neededPermissions)) {
            delegator.startActivity(intent)
        } else {
            PermissionRequest.getPermission(delegator, neededPermissions, object : PermissionRequest.Response {
                override fun permissionDenied() {
                    delegator.permissionDenied()
                }

                // The delegator's own callback is told first, then the activity is started with
                // the same intent.
                override fun permissionGranted() {
                    delegator.permissionGranted()
                    delegator.startActivity(intent)
                }
            })
        }
    }

    /**
     * @param resultId ID to be provide as request Code to [Activity.startActivityForResult]
     * *
     * @param permissions runtime permissions that are requested before the activity is started
     * *
     */
    protected fun startActivityForResult(delegator: ResultDelegator, resultId: Int, permissions: Array<String>) {

        // For example, with [CAMERA, STORAGE] and only CAMERA declared in the manifest, just
        // CAMERA is checked and requested.
        val neededPermissions = filterByManifestPermission(
                delegator.getContext(),
                permissions
        )

        if (PermissionRequest.hasAllPermission(delegator.getContext(), neededPermissions)) {
            delegator.startActivityForResult(intent, resultId)
        } else {
            // On denial the activity is never started; only the delegator's callback is told, if
            // it has one.
            PermissionRequest.getPermission(delegator, neededPermissions, object : PermissionRequest.Response {
                override fun permissionDenied() {
                    delegator.permissionDenied()
                }

                override fun permissionGranted() {
                    delegator.permissionGranted()
                    delegator.startActivityForResult(intent, resultId)
                }
            })
        }
    }


    /**
     * Starts the Activity for Result.

     * @param context a [Activity] or a subclass of that.
     */
    abstract fun startActivityForResult(context: Activity, requestCode: Int)

    /**
     * Starts the Activity for Result.

     * @param context a [android.app.Fragment] or a subclass of that
     */
    abstract fun startActivityForResult(context: Fragment, requestCode: Int)

    /**
     * This is an Empty [ImgLyIntent] implementation, used to wrap existing intents.
     */
    private class AbstractBreak : ImgLyIntent {
        // Restores only the wrapped intent. The subclass that was parcelled is not restored.
        constructor(parcel: Parcel) : super(parcel) {

        }

        constructor(intent: Intent) : super(intent) {}

        constructor(activity: Activity, activityClass: Class<out Activity>) : super(activity, activityClass) {}

        // Does nothing. An instance wrapped this way starts only through the overloads that take
        // explicit permissions.
        override fun startActivityForResult(context: Activity, requestCode: Int) {

        }

        override fun startActivityForResult(context: Fragment, requestCode: Int) {

        }
    }

    /**
     * @param permissions runtime permissions that are requested before the activity is started
     * *
     */
    fun startActivityForBroadcast(
            context: Activity,
            broadcastReceivingName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceivingName, permissions)
    }

    /**
     * Starts the Activity for Result.
     */
    fun startActivityForResult(
            context: Activity,
            requestCode: Int,
            permissions: Array<String>
    ) {
        startActivityForResult(ResultDelegator(context), requestCode, permissions)
    }

    /**
     * @param permissions runtime permissions that are requested before the activity is started
     * *
     */
    fun startActivityForBroadcast(
            context: Fragment,
            broadcastReceivingName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceivingName, permissions)
    }

    /**
     * Starts the Activity for Result.
     */
    fun startActivityForResult(
            context: Fragment,
            requestCode: Int,
            permissions: Array<String>
    ) {
        startActivityForResult(ResultDelegator(context), requestCode, permissions)
    }

    /**
     * @param permissions runtime permissions that are requested before the activity is started
     * *
     */
    fun startActivityForBroadcast(
            context: androidx.fragment.app.Fragment,
            broadcastReceivingName: String?,
            permissions: Array<String>
    ) {
        startActivityForBroadcast(ResultDelegator(context), broadcastReceivingName, permissions)
    }

    /**
     * Starts the Activity for Result.
     */
    fun startActivityForResult(
            context: androidx.fragment.app.Fragment,
            requestCode: Int,
            permissions: Array<String>
    ) {
        startActivityForResult(ResultDelegator(context), requestCode, permissions)
    }

    /**
     * Wraps exactly one of an Activity, a platform Fragment or an androidx Fragment. The
     * constructor used decides which field is non-null, and every method tries them in that order.
     */
    class ResultDelegator {
        private val activity: Activity?
        private val fragment: Fragment?
        private val fragmentV4: androidx.fragment.app.Fragment?
        private val callback: PermissionRequest.Response?
        fun getContext(): Context{
            // For a fragment this is its host activity. The `!!` throws NullPointerException if
            // the fragment is not attached.
            var t: Activity? = activity
            if (t == null) {
                t = fragment?.activity
            }
            if (t == null) {
                t = fragmentV4?.activity
            }
            return t!!
        }

        fun startActivity(intent: Intent) {
            var t: Activity? = activity
            if (t != null) {
                t.startActivity(intent)
                return
            }

            if (fragment != null) {
                fragment!!.startActivity(intent)
                return
            }

            // Reached only when the androidx fragment is the wrapped target.
            fragmentV4!!.startActivity(intent)
        }

        fun startActivityForResult(intent: Intent, requestCode: Int) {
            var t: Activity? = activity
            if (t != null) {
                t.startActivityForResult(intent, requestCode)
                return
            }

            if (fragment != null) {
                fragment!!.startActivityForResult(intent, requestCode)
                return
            }

            fragmentV4!!.startActivityForResult(intent, requestCode)
        }

        fun raw(): Any {
            var t: Any? = activity
            if (t == null) {
                t = fragment
            }
            if (t == null) {
                t = fragmentV4
            }
            return t!!
        }

        @SuppressLint("NewApi")
        fun requestPermissions(permissions: Array<String>, requestCode: Int) {
            // Below API 23 (M) this returns without requesting anything and without invoking any
            // callback, because permissions are granted at install time there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }

            var t: Activity? = activity
            if (t != null) {
                t.requestPermissions(permissions, requestCode)
                return
            }

            if (fragment != null) {
                fragment!!.requestPermissions(permissions, requestCode)
                return
            }

            fragmentV4!!.requestPermissions(permissions, requestCode)
        }

        /**
         * Returns null and does nothing when neither the target nor its host activity implements
         * PermissionRequest.Response.
         */
        fun permissionDenied(): Unit? = callback?.permissionDenied()

        fun permissionGranted(): Unit? = callback?.permissionGranted()

        constructor(activity: Activity) {
            this.activity = activity
            fragment = null
            fragmentV4 = null
            // The activity itself is used as the callback only if it implements
            // PermissionRequest.Response.
            callback = if (activity is PermissionRequest.Response) activity else null
        }


        constructor(fragment: Fragment) {
            activity = null
            this.fragment = fragment
            fragmentV4 = null
            // The fragment is used as the callback first. Otherwise its host activity is used,
            // read once here, so a fragment not yet attached gets no activity callback.
            var t: PermissionRequest.Response? = if (fragment is PermissionRequest.Response) fragment else null
            if (t == null) {
                val a = fragment.activity
                t = if (a is PermissionRequest.Response) a else null
            }
            callback = t
        }

        constructor(fragment: androidx.fragment.app.Fragment) {
            activity = null
            this.fragment = null
            fragmentV4 = fragment
            var t: PermissionRequest.Response? = if (fragment is PermissionRequest.Response) fragment else null
            if (t == null) {
                val a = fragment.activity
                t = if (a is PermissionRequest.Response) a else null
            }
            callback = t
        }
    }

    protected constructor(parcel: Parcel) {
        // Reads the intent written by writeToParcel. The `!!` throws if the parcel held a null
        // intent.
        this.intent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!
    }

    /**
     * Reads the [SettingsList] out of a [Bundle] created by [wrapBundle].
     */
    protected fun unwrapBundle(bundle: Bundle?): SettingsList? {
        var parcelable: SettingsList? = null
        // A missing bundle and a bundle without the BUNDLE_EXTRA entry both give null.
        if (bundle != null) parcelable = bundle.getParcelable<SettingsList>(BUNDLE_EXTRA)
        return parcelable
    }

    /**
     * Wraps a [Parcelable] into a [Bundle] to be put as an [Intent] extra.
     */
    protected fun wrapBundle(parcelable: Parcelable): Bundle {
        val bundle = Bundle()
        // Stored under BUNDLE_EXTRA, the key unwrapBundle reads.
        bundle.putParcelable(BUNDLE_EXTRA, parcelable)
        return bundle
    }

    override fun describeContents(): Int {
        // 0, because no file descriptors are written.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the intent is written; it is all the state this class holds.
        dest.writeParcelable(this.intent, flags)
    }

    /**
     * @param intent an [Intent] that is used to start an activity.
     */
    protected constructor(intent: Intent) {
        this.intent = intent
    }

    /**
     * @param intent an [Intent] that is used to start an activity.
     * *
     * @param activityClass not used, the [Intent] is already bound to an activity.
     */
    protected constructor(intent: Intent, activityClass: Class<out Activity>) : this(intent) {
    }

    /**
     * @param activity an [Activity] to extract the PackageName from.
     * *
     * @param activityClass an [Activity] class that can be started and receive [Intent]s
     * *
     */
    protected constructor(activity: Activity, activityClass: Class<out Activity>) : this(Intent(activity, activityClass)) {
    }

    companion object {

        /**
         * [Intent] extra key for the [BroadcastReceiver]-Name the operation result will be send to
         */
        const val BROADCAST_NAME = "BROADCAST_NAME"

        /**
         * Default broadcast permission.
         */
        const val DEFAULT_BROADCAST_PERMISSION = "ly.img.sdk.RECEIVE_RESULT_PERMISSION"

        /**
         * [Intent] extra key for the Permission needed by `android:permission` to receive the broadcasted operation result
         */
        const val BROADCAST_PERMISSION_NAME = "BROADCAST_PERMISSION"

        /**
         * Same keys as EditorSDKResult.LegacySupport, exposed here for Java callers.
         */
        @JvmField val SETTINGS_LIST = EditorSDKResult.LegacySupport.SETTINGS_LIST

        @JvmField val SOURCE_IMAGE_URI = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI

        @JvmField val RESULT_IMAGE_URI = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI

        @JvmField val CREATOR: Parcelable.Creator<ImgLyIntent> = object : Parcelable.Creator<ImgLyIntent> {
            // Always builds an AbstractBreak, so an unparcelled instance keeps the intent but not
            // its original subclass.
            override fun createFromParcel(source: Parcel): ImgLyIntent = AbstractBreak(source)

            override fun newArray(size: Int): Array<ImgLyIntent?> = arrayOfNulls(size)
        }

        /**
         * Bundle key
         */
        const val BUNDLE_EXTRA = "BUNDLE"

        /**
         * Filter out all permission that are not in included to the Manifest as an request.
         *
         * @param array [Array] of String that cotains all requested permission
         *
         * @return A filtered copy of the array. No Type validation occurs.
         */
        private fun filterByManifestPermission(context: Context, array: Array<String>): Array<String> {
            // Order is preserved. Empty input gives an empty array.
            val list: MutableList<String> = ArrayList(array.size)
            for (item in array) {
                if (PermissionRequest.hasPermissionInManifest(context, item)) {
                    list.add(item)
                }
            }
            return list.toTypedArray()
        }


        /**
         * Create an ImgLyIntent from a Existing Intent.
         * @param intent the [Intent] that is used to start an activity.
         */
        @JvmStatic
        fun create(intent: Intent): ImgLyIntent {
            // Wraps the given intent as is. Its target activity stays as already set.
            return AbstractBreak(intent)
        }

        /**
         * @param intent an [Intent] that is used to start an activity.
         * *
         * @param activityClass this param is not used because a Intent is allready bound to a activity.
         */
        @JvmStatic
        fun create(intent: Intent, activityClass: Class<out Activity>): ImgLyIntent {
            // activityClass is ignored. The result is the same as create(intent).
            return create(intent)
        }

    }
}
