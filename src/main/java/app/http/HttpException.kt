/*
 * HTTP failure holding the status code, an optional response body and a retry delay.
 */
package app.http

class HttpException(val statusCode: Int, val response: String? = null, val retryAfterSeconds: Int? = null) :
    Exception()
