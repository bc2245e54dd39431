/*
 * Plain exception carrying only an optional message string.
 */
package app.errors

class MessageException(message: String?) : Exception(message)
