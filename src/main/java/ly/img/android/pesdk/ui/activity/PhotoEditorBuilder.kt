package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent

import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.ui.activity.ImgLyIntent.ResultDelegator
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 *
 * A Builder for the Photo Editor Activity
 *
 * This Builder is only for the [PhotoEditorActivity]
 *
 * @see EditorBuilder
 * @see PhotoEditorActivity [PhotoEditorActivity]
 *
 * */

class PhotoEditorBuilder : EditorBuilder {

    companion object {
        @JvmField
        val activityClass: Class<out Activity> = PhotoEditorActivity::class.java
    }

    /**
     * Create PhotoEditorBuilder instance from an intent to use the configuration
     * of a given intent.
     *
     * @param intent
     */
    constructor(intent: Intent?) : super(intent!!)

    /**
     * Create PhotoEditorBuilder instance to start the Photo Editor
     * @param activity Use an Android Activity to call [startActivityForResult]
     */
    constructor(activity: Activity) : super(activity, activityClass)

    /**
     * Use the set of settings
     *
     * @param settingsList Configured settings for the photo editor
     * @see PhotoEditorSettingsList
     */
    fun setSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder {
        // Returns this typed as PhotoEditorBuilder, so chained calls keep the photo-specific
        // methods.
        super.setSettingsList(settingsList)
        return this
    }

    /**
     * Starts the Photo Editor from the Activity
     * @param context Use an Android Activity
     * @param broadcastReceiver Fully qualified BroadCast Receiver String
     */
    fun startActivityForBroadcast(context: Activity, broadcastReceiver: String?) {
        // Each start method wraps its caller in a ResultDelegator. That way the base class has one
        // launch path for an Activity, a framework Fragment and a support Fragment.
        super.startActivityForBroadcast(ResultDelegator(context), broadcastReceiver, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Starts the Photo Editor for Result from the Activity
     * @param context Use an Android Activity
     * @param requestCode The request code
     */
    override fun startActivityForResult(context: Activity, requestCode: Int) {
        // Same Activity wrapping as the broadcast start, but here the result comes back through
        // requestCode.
        super.startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }


    /**
     * Starts the Photo Editor for Result from the Android Fragment
     * @param context Use an Android Fragment
     * @param requestCode The request code
     */
    override fun startActivityForResult(context: Fragment, requestCode: Int) {
        super.startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Starts the Photo Editor for Result from the Android Support Fragment
     * @param context Use an Android Support Fragment
     * @param requestCode The request code
     */
    override fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int) {
        // The androidx Fragment needs its own overload because it is a different type from
        // android.app.Fragment.
        super.startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

}
