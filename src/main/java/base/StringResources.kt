package base

import com.solreno.wdt.R

/** String resources that the start hands on. */
object StringResources {
    /** The name the upload notifications' channel shows: the app's. */
    val enableEvent: Int = R.string.app_name
}
