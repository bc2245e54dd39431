/*
 * Exception raised with no message and no cause.
 */
package app.errors

class EmptyException: Exception()
