package base

import com.solreno.wdt.R

/** Style resources that the start hands on. */
object StyleResources {
    /** MainActivity's theme. */
    val appTheme: Int = R.style.AppTheme
}
