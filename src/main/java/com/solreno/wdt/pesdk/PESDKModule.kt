/*
 * Exposes a React Native module that opens the photo editor on an image file and reports the
 * outcome to JavaScript as device events. present configures the editor's asset packs and reserves
 * a MediaStore image row through getOutputUri, keeping its URI in outputUri. It then launches the
 * editor for a result. When the editor returns, the listener registered at construction handles
 * one of two cases. On save it makes the row visible and emits PhotoEditorDidSave with the result
 * path; on cancel it deletes the row and emits PhotoEditorDidCancel. outputValues and outputUri
 * are single fields, so a second present before the first result replaces the URI the listener
 * will use.
 */
package com.solreno.wdt.pesdk

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.Locale
import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.font.basic.FontPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.PhotoEditorSettingsList

class PESDKModule(
    val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Request code passed to startActivityForResult and matched in onActivityResult; results
         * carrying any other code are ignored by this module.
         */
        private const val PESDK_EDITOR_RESULT = 1

        private const val PHOTO_EDITOR_OUTPUT_FOLDER = "PhotoEditor"

        /**
         * Event names JavaScript subscribes to; cancel sends no payload, save sends a map with a
         * path key.
         */
        private const val PHOTO_EDITOR_DID_CANCEL = "PhotoEditorDidCancel"
        private const val PHOTO_EDITOR_DID_SAVE = "PhotoEditorDidSave"
    }

    init {
        // Kotlin runs initializers in order, so the listener is registered before outputValues
        // exists. This works because the listener only reads module state later, when a result
        // arrives.
        reactContext.addActivityEventListener(ActivityResultListener())
    }

    /**
     * A single ContentValues is reused for every insert and for the later update. Keys set on one
     * call therefore stay for the next unless they are overwritten or removed.
     */
    private val outputValues = ContentValues()
    /**
     * Set by present just before the editor starts; a result handled before any present call would
     * throw on access.
     */
    private lateinit var outputUri: Uri

    private inner class ActivityResultListener : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // Result codes other than OK and CANCELED leave the inserted row untouched, and no
            // event is emitted.
            if (requestCode == PESDK_EDITOR_RESULT) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // The row is finalized before the save event is sent. data must be
                        // non-null and carry a result URI, or the !! throws inside the callback.
                        markOutputNotPending(outputUri)
                        val result = EditorSDKResult(data!!)
                        val resultUri = result.resultUri!!
                        val map = Arguments.createMap()
                        map.putString("path", resultUri.toString())
                        emitEvent(reactContext, PHOTO_EDITOR_DID_SAVE, map)
                    }
                    Activity.RESULT_CANCELED -> {
                        // Cancelling removes the row that getOutputUri inserted before the editor
                        // opened.
                        deleteOutputUri(outputUri)
                        emitEvent(reactContext, PHOTO_EDITOR_DID_CANCEL, null)
                    }
                }
            }
        }

        private fun deleteOutputUri(uri: Uri) {
            reactContext.contentResolver.delete(uri, null, null)
        }

        private fun emitEvent(context: ReactContext, eventName: String, params: WritableMap?) {
            // Events go through RCTDeviceEventEmitter, so JavaScript receives them through its
            // device event listeners.
            val eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            eventEmitter.emit(eventName, params)
        }

        private fun markOutputNotPending(uri: Uri) {
            // Before Q no pending flag was set, so there is nothing to clear. On Q and newer the
            // update resends every value still held in outputValues, not only IS_PENDING.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputValues.put(MediaStore.Images.Media.IS_PENDING, false)
                reactContext.contentResolver.update(uri, outputValues, null, null)
            }
        }
    }

    /**
     * Builds the MediaStore row for the edited image, inserts it and returns its content URI. The
     * extension is expected to include its leading dot. For example, fileName "edit" with
     * extension ".JPG" gives the display name "edit.JPG". substring(1) lowercased gives "jpg",
     * which MimeTypeMap maps to "image/jpeg".
     */
    private fun getOutputUri(outputFileName: String, outputFileExtension: String): Uri {
        outputValues.put(MediaStore.Images.Media.TITLE, outputFileName + outputFileExtension)
        outputValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileName + outputFileExtension)
        // DATE_ADDED is stored in seconds, while DATE_TAKEN below is in milliseconds.
        outputValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        var outputMimeType: String? = null
        if (outputFileExtension.isNotEmpty()) {
            outputMimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    outputFileExtension.substring(1).toLowerCase(Locale.ENGLISH)
                )
        }
        // With an empty or unknown extension, MIME_TYPE is removed so that a type left in
        // outputValues from an earlier call is not reused.
        if (outputMimeType != null && outputMimeType.isNotEmpty()) {
            outputValues.put(MediaStore.Images.Media.MIME_TYPE, outputMimeType)
        } else {
            outputValues.remove(MediaStore.Images.Media.MIME_TYPE)
        }
        // On Q and newer the image goes to DCIM/PhotoEditor by relative path. It stays pending,
        // and so hidden from other apps, until markOutputNotPending clears the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            outputValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/$PHOTO_EDITOR_OUTPUT_FOLDER"
            )
            outputValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            outputValues.put(MediaStore.Images.Media.IS_PENDING, true)
        } else {
            // Deprecated, but we need to use it here for older Android devices
            val outputFileDirectoryPath =
                Environment.getExternalStorageDirectory().absolutePath + "/${Environment.DIRECTORY_DCIM}/$PHOTO_EDITOR_OUTPUT_FOLDER/"
            // mkdir creates only the last folder, so it succeeds only when the DCIM directory
            // already exists.
            val outputFileDirectory = File(outputFileDirectoryPath)
            if (!outputFileDirectory.exists()) {
                outputFileDirectory.mkdir()
            }
            outputValues.put(
                MediaStore.Images.Media.DATA,
                outputFileDirectoryPath + outputFileName + outputFileExtension
            )
        }
        // insert can return null, and the !! then throws out of present.
        return reactContext.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            outputValues
        )!!
    }

    @ReactMethod
    fun present(
        image: String,
        fileName: String,
        extension: String
    ) {
        // Without a current activity nothing happens and no event is emitted, so JavaScript gets
        // no reply.
        currentActivity?.let {
            val photoEditorSettingsList = PhotoEditorSettingsList()

            photoEditorSettingsList.getSettingsModel(UiConfigFilter::class.java).setFilterList(
                FilterPackBasic.getFilterPack()
            )

            photoEditorSettingsList.getSettingsModel(UiConfigText::class.java).setFontList(
                FontPackBasic.getFontPack()
            )

            photoEditorSettingsList.getSettingsModel(UiConfigFrame::class.java).setFrameList(
                FramePackBasic.getFramePack()
            )

            photoEditorSettingsList.getSettingsModel(UiConfigOverlay::class.java).setOverlayList(
                OverlayPackBasic.getOverlayPack()
            )

            photoEditorSettingsList.getSettingsModel(UiConfigSticker::class.java).setStickerLists(
                PersonalStickerAddItem(),
                StickerPackEmoticons.getStickerCategory(),
                StickerPackShapes.getStickerCategory()
            )

            // image is a file system path, not a URI; it is wrapped as a file URI to serve as the
            // editor's source.
            val sourceImageUri = Uri.fromFile(File(image))

            photoEditorSettingsList.getSettingsModel(LoadSettings::class.java).source = sourceImageUri

            val saveSettings =
                photoEditorSettingsList.getSettingsModel(PhotoEditorSaveSettings::class.java)

            // The row is inserted before the editor opens, which is why the cancel branch in the
            // listener must delete it.
            outputUri = getOutputUri(fileName, extension)
            saveSettings.setOutputToUri(outputUri)
            saveSettings.outputMode = OutputMode.EXPORT_ALWAYS

            val photoEditorBuilder = PhotoEditorBuilder(it)
            // The request code passed here is the one the listener checks before handling the
            // result.
            photoEditorBuilder
                .setSettingsList(photoEditorSettingsList)
                .startActivityForResult(it, PESDK_EDITOR_RESULT)
        }
    }

    /**
     * JavaScript looks this module up under this name in NativeModules.
     */
    override fun getName() = "PESDK"
}
