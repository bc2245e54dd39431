/*
 * Describes one file upload: the source file, target folder, device and session details, token,
 * hash, dates, retry and progress state. The class is Serializable and every stored field has a
 * Gson SerializedName, so an instance can travel as Java-serialized data or as JSON. Most
 * properties have private setters. Callers change them through set methods that return this, so
 * calls chain. Waiting task ids are appended with addWaitingUpload and read back through
 * waitingUploads. clone gives a shallow copy.
 */
package com.selrovik.keystone.android.upload.model

import com.google.gson.annotations.SerializedName
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import java.io.Serializable
import java.util.LinkedList

/**
 * The empty primary constructor leaves every field at its declared default: empty strings, zeros,
 * false, nulls and DeviceType.getDefault(). Gson and the set methods then overwrite those
 * defaults.
 */
class UploadParams() : Serializable, Cloneable {

  /**
   * Gson writes each field under its value name. When reading, it also accepts the alternate name,
   * so JSON using either key fills the same property.
   */
  @SerializedName(value = "fileUri", alternate = ["a"])
  var fileUri: String = ""
    private set

  /* Task ids of the waiting uploads */
  @SerializedName(value = "waitingUploads", alternate = ["K"])
  private var waitingUploadList: LinkedList<String>? = null

  @SerializedName(value = "isNeedHashUpgrade", alternate = ["Q"])
  var isNeedHashUpgrade: Boolean = false
    private set

  /**
   * deviceId, corId, fileUploadId, taskId, accessToken, hash, targetFolderId, responseCode,
   * retryCount, resolveNameConflict and isPostProcessOnly have public setters. Several of them
   * also have chaining set methods, and both routes write the same field.
   */
  @SerializedName(value = "deviceId", alternate = ["C"])
  var deviceId: String = ""

  @SerializedName(value = "deviceURL", alternate = ["D"])
  var deviceURL: String? = null
    private set

  @SerializedName(value = "deviceFirmware", alternate = ["G"])
  var deviceFirmware: String? = null
    private set

  @SerializedName(value = "isCameraUpload", alternate = ["P"])
  var isCameraUpload: Boolean = false
    private set

  @SerializedName(value = "corId", alternate = ["y"])
  var corId: String? = null

  @SerializedName(value = "fileUploadId", alternate = ["m"])
  var fileUploadId: String = ""

  @SerializedName(value = "originalFileId", alternate = ["t"])
  var originalFileId: String = ""
    private set

  @SerializedName(value = "taskId", alternate = ["s"])
  var taskId: String = ""

  @SerializedName(value = "isAutoUpload", alternate = ["O"])
  var isAutoUpload = false
    private set

  @SerializedName(value = "isMyCloudExtensionUpload", alternate = ["S"])
  var isMyCloudExtensionUpload = false
    private set

  @SerializedName(value = "accessToken", alternate = ["H"])
  var accessToken: String? = null

  @SerializedName(value = "isPostProcessOnly", alternate = ["T"])
  var isPostProcessOnly = false

  @SerializedName(value = "hash", alternate = ["L"])
  var hash: String? = null

  @SerializedName(value = "name", alternate = ["B"])
  var name: String = ""
    private set

  @SerializedName(value = "fileMimeType", alternate = ["c"])
  var fileMimeType: String? = null
    private set

  @SerializedName(value = "fileSize", alternate = ["b"])
  var fileSize: Long = 0
    private set

  @SerializedName(value = "targetFolderId", alternate = ["r"])
  var targetFolderId: String = ""

  @SerializedName(value = "fileGroupId", alternate = ["p"])
  var fileGroupId: String? = null
    private set

  @SerializedName(value = "resolveNameConflict", alternate = ["u"])
  var resolveNameConflict = false

  @SerializedName(value = "fileCreationDate", alternate = ["n"])
  var fileCreationDate: Long = 0
    private set

  @SerializedName(value = "fileModifiedDate", alternate = ["o"])
  var fileModifiedDate: Long = 0
    private set

  @SerializedName(value = "responseCode", alternate = ["I"])
  var responseCode: Int = 0

  @SerializedName(value = "retryCount", alternate = ["v"])
  var retryCount = 0

  @SerializedName(value = "isPost", alternate = ["M"])
  var isPost = false
    private set

  @SerializedName(value = "isSharedFolderUpload", alternate = ["R"])
  var isSharedFolderUpload = false /* Uploading to a shared folder */
    private set

  @SerializedName(value = "sessionCount", alternate = ["A"])
  var sessionCount: Int = 0
    private set

  @SerializedName(value = "isPreview", alternate = ["N"])
  var isPreview = false
    private set
  @SerializedName(value = "fileGroupName", alternate = ["q"]) var fileGroupName: String? = null
    private set
  @SerializedName(value = "deviceType", alternate = ["E"]) var deviceType: DeviceType = DeviceType.getDefault()
    private set
  @SerializedName(value = "deviceApiVersion", alternate = ["F"]) var deviceApiVersion: String = ""
    private set
  /**
   * The map and its byte arrays are held by reference. Neither setThumbnails nor clone copies
   * them.
   */
  @SerializedName(value = "thumbnails", alternate = ["J"])
  var thumbnails: Map<ImageThumbnail, ByteArray>? = null
    private set
  @SerializedName(value = "cursor", alternate = ["w"]) var cursor: Long = 0
    private set
  @SerializedName(value = "transferredSize", alternate = ["x"]) var transferredSize: Long = 0
    private set
  @SerializedName(value = "sessionId", alternate = ["z"]) var sessionId: String? = null
    private set

  /**
   * When the stored list is null or empty, each read returns a fresh empty LinkedList, so anything
   * added to that result is not kept. Once the stored list has at least one entry, the same list
   * is returned and edits made through it persist. For example, calling waitingUploads.add("t1")
   * on a new instance leaves the stored list null.
   */
  val waitingUploads: LinkedList<String>
    get() = if (waitingUploadList.isNullOrEmpty()) LinkedList() else waitingUploadList!!

  /**
   * Each set method assigns one field and returns this, so calls chain, for example
   * UploadParams().setFileUri(u).setName(n).setFileSize(s).
   */
  fun setFileUri(fileUri: String): UploadParams {
    this.fileUri = fileUri
    return this
  }

  fun setSessionCount(count: Int): UploadParams {
    sessionCount = count
    return this
  }

  fun setSessionId(sessionId: String): UploadParams {
    this.sessionId = sessionId
    return this
  }

  fun setSharedFolderUpload(sharedFolderUpload: Boolean): UploadParams {
    isSharedFolderUpload = sharedFolderUpload
    return this
  }

  fun setTargetFolderId(targetFolderId: String): UploadParams {
    this.targetFolderId = targetFolderId
    return this
  }

  fun setTaskId(taskId: String): UploadParams {
    this.taskId = taskId
    return this
  }

  /**
   * Passing null clears any thumbnails already set.
   */
  fun setThumbnails(thumbnails: Map<ImageThumbnail, ByteArray>?): UploadParams {
    this.thumbnails = thumbnails
    return this
  }

  fun setTransferredSize(transferredSize: Long): UploadParams {
    this.transferredSize = transferredSize
    return this
  }

  /**
   * This method only accepts a non-null token. The public property setter can still assign null.
   */
  fun setAccessToken(accessToken: String): UploadParams {
    this.accessToken = accessToken
    return this
  }

  /**
   * CorIdType.fromParams reads this flag and isMyCloudExtensionUpload. When both are true it picks
   * AUTOBACKUP, and when neither is true it picks MANUAL_UPLOAD.
   */
  fun setAutoUpload(autoUpload: Boolean): UploadParams {
    isAutoUpload = autoUpload
    return this
  }

  fun setCameraUpload(cameraUpload: Boolean): UploadParams {
    isCameraUpload = cameraUpload
    return this
  }

  fun setCorId(corId: String): UploadParams {
    this.corId = corId
    return this
  }

  fun setCursor(cursor: Long): UploadParams {
    this.cursor = cursor
    return this
  }

  fun setDeviceApiVersion(deviceApiVersion: String): UploadParams {
    this.deviceApiVersion = deviceApiVersion
    return this
  }

  fun setDeviceFirmware(deviceFirmware: String): UploadParams {
    this.deviceFirmware = deviceFirmware
    return this
  }

  fun setDeviceId(deviceId: String): UploadParams {
    this.deviceId = deviceId
    return this
  }

  /**
   * The list is created lazily on the first call, so an instance that never gets a waiting upload
   * keeps a null list. Ids are appended in call order, and duplicates are kept rather than merged.
   */
  fun addWaitingUpload(taskId: String) {
    if (waitingUploadList == null) {
      waitingUploadList = LinkedList()
    }
    waitingUploadList!!.add(taskId)
  }

  fun setDeviceType(deviceType: DeviceType): UploadParams {
    this.deviceType = deviceType
    return this
  }

  fun setDeviceURL(deviceURL: String): UploadParams {
    this.deviceURL = deviceURL
    return this
  }

  fun setFileCreationDate(fileCreationDate: Long): UploadParams {
    this.fileCreationDate = fileCreationDate
    return this
  }

  fun setFileGroupId(fileGroupId: String): UploadParams {
    this.fileGroupId = fileGroupId
    return this
  }

  fun setFileGroupName(fileGroupName: String): UploadParams {
    this.fileGroupName = fileGroupName
    return this
  }

  fun setFileMimeType(fileMimeType: String): UploadParams {
    this.fileMimeType = fileMimeType
    return this
  }

  fun setFileModifiedDate(fileModifiedDate: Long): UploadParams {
    this.fileModifiedDate = fileModifiedDate
    return this
  }

  fun setFileSize(fileSize: Long): UploadParams {
    this.fileSize = fileSize
    return this
  }

  fun setFileUploadId(fileID: String): UploadParams {
    this.fileUploadId = fileID
    return this
  }

  /**
   * Unlike most set methods, this one accepts null and stores it as is.
   */
  fun setHash(hash: String?): UploadParams {
    this.hash = hash
    return this
  }

  fun setPost(post: Boolean): UploadParams {
    isPost = post
    return this
  }

  fun setPreview(preview: Boolean): UploadParams {
    isPreview = preview
    return this
  }

  fun setMyCloudExtensionUpload(myCloudExtensionUpload: Boolean): UploadParams {
    isMyCloudExtensionUpload = myCloudExtensionUpload
    return this
  }

  fun setName(name: String): UploadParams {
    this.name = name
    return this
  }

  fun setNeedHashUpgrade(needHashUpgrade: Boolean): UploadParams {
    isNeedHashUpgrade = needHashUpgrade
    return this
  }

  fun setOriginalFileId(fileID: String): UploadParams {
    this.originalFileId = fileID
    return this
  }

  fun setPostProcessOnly(postProcessOnly: Boolean): UploadParams {
    isPostProcessOnly = postProcessOnly
    return this
  }

  fun setResolveNameConflict(resolveNameConflict: Boolean): UploadParams {
    this.resolveNameConflict = resolveNameConflict
    return this
  }

  fun setResponseCode(responseCode: Int): UploadParams {
    this.responseCode = responseCode
    return this
  }

  fun setRetryCount(retryCount: Int): UploadParams {
    this.retryCount = retryCount
    return this
  }

  /**
   * Object.clone copies fields shallowly. If the original already holds a waiting list, both
   * objects share it, so addWaitingUpload on either one shows in both. If the list was still null,
   * each object later creates its own. The thumbnails map is shared in the same way.
   */
  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }
}
