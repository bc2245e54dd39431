/*
 * Exception base that carries an integer code alongside its message.
 */
package app.errors

open class CodedException(val code: Int, message: String?) : Exception(message) {
    companion object
}
