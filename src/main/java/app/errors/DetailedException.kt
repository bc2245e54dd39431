/*
 * Coded exception that also keeps a URL plus params and extra strings, and logs code, message and
 * URL at debug level when constructed.
 */
package app.errors

import logging.Logger

class DetailedException: CodedException {
    val params: String
    val extra: String
    val url: String

    /**
     * In the short form, params and extra default to empty strings.
     */
    constructor(code: Int, message: String, url: String): super(code, message){
        params = ""
        extra = ""
        this.url = url
        Logger.d("[SOLRENO][code: $code]: $message $url")
    }


    constructor(code: Int, message: String, url: String, params: String, extra: String): super(code, message){
        this.url = url
        this.params = params
        this.extra = extra
        Logger.d("[SOLRENO][code: $code]: $message $url")
    }
}
