package app.analytics

import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

/**
 *
 * Container class with information for the diferent kind of logs.
 *
 * @property userId the user id
 * @property isAutoUploadJob indicates if it is an auto upload job
 * @property operation the operation executed
 * @property detail the detail about the log
 * @property isAuthDetails the authentication details
 * @property routeType the route type
 * @property isCellularUpload indicates if it must use cellular
 * @property isAutoBackup indicates if it the auto backup is enabled or not
 * @property networkType the network type
 * @property corId the corid id if exists
 * @property sessionId the session id
 * @property sessionCount the session count
 * @property nasType indicates the nas type
 * @property statusCode the http status code
 * @property uploadCount number of files that this log was merged
 * @property retryCount number of files retried in this log
 */
data class LogInfo(val userId: String,
                   val isAutoUploadJob: Boolean,
                   val operation: String,
                   val detail: String,
                   val isAuthDetails: Boolean,
                   val routeType: RouteType,
                   val isCellularUpload: Boolean,
                   val isAutoBackup: Boolean,
                   val networkType: String,
                   val fileInfo: FileInfo?,
                   val corId: String?,
                   val sessionId: String?,
                   val sessionCount: Int,
                   val nasType: DeviceType?,
                   val deviceInfoObject: DeviceInfoObject,
                   val statusCode: Int,
                   val isForeground: Boolean) {
    /**
     * Declared outside the constructor, so the data class equals, hashCode, toString and copy
     * ignore both counters; copy() resets them to zero.
     */
    var retryCount: Int = 0
    var uploadCount: Int = 0
}
