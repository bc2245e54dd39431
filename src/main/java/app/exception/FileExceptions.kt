package app.exception

import app.errors.UploadException

/**
 * A picked file can't be uploaded: it is not found or is empty.
 */
class InvalidFileException(message: String) : Exception(message)

/**
 * A REST upload was refused; UploadUtil.tryRestUpload turns it into a false result.
 */
class RestUploadException(message: String?) : UploadException(message)
