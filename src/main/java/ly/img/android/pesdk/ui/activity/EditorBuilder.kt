package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 * Intent builder for starting the Editor Activity.
 *
 * @property startActivityForResult starts the activity for result. As you see there are overloads
 * of that method for all common Android activity types.
 *
 * @see EditorActivity
 *
 */
open class EditorBuilder : ImgLyIntent {

    /**
     * Targets EditorActivity; use the constructor taking a class to start a different activity.
     */
    constructor(activity: Activity) : super(activity,  activityClass) {}

    /**
     * Narrows the return type to EditorBuilder so calls can be chained without a cast.
     */
    override public fun setSettingsList(settingsList: SettingsList): EditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }

    override fun startActivityForResult(context: Activity, requestCode: Int) {
        // All three overloads request the fixed editor permission set, filtered by the manifest in
        // the base class.
        startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    override fun startActivityForResult(context: Fragment, requestCode: Int) {
        startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    open fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int) {
        startActivityForResult(ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    constructor(intent: Intent) : super(intent) {}

    /**
     * The activity class is not used, the given [Intent] is already bound to an activity.
     */
    constructor(intent: Intent, c: Class<out Activity>) : super(intent) {}

    /**
     * Binds the intent to the given activity class instead of EditorActivity.
     */
    constructor(activity: Activity, c: Class<out Activity>) : super(activity, c) {}

    companion object {
        private val activityClass: Class<out Activity> = EditorActivity::class.java
    }

}
