package app.errors

/**
 * The device or its backup root can't be reached; the scan then checks for a missing root.
 */
class NetworkException : Exception()

/**
 * A local file could not be read for upload.
 */
class FileReadException(message: String?) : Exception(message)

/**
 * A queued local file no longer exists on the phone.
 */
class MissingFileException(message: String?) : Exception(message)

/**
 * The camera roll scan failed.
 */
class ScanFailedException(message: String?) : Exception(message)

/**
 * An upload failed for a reason other than an HTTP status.
 */
open class UploadException(message: String?) : Exception(message)
