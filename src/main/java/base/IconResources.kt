package base

import com.solreno.wdt.R

/** Icon resources that the start hands on. */
object IconResources {
    /** The small icon of the upload notifications. */
    val smallIcon: Int = R.drawable.ic_notification
}
