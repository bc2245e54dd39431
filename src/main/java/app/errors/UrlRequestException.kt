/*
 * Coded exception that logs its code, message and URL when constructed.
 */
package app.errors

import logging.Logger

class UrlRequestException(code: Int, message: String, private val url: String): CodedException(code, message){
    init {
        Logger.d("[SOLRENO][code: $code]: $message $url")
    }
}
