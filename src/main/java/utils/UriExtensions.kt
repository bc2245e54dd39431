package utils

import android.net.Uri

/**
 * Null or empty gives Uri.EMPTY.
 */
fun String?.parseUri(): Uri = if (isNullOrEmpty()) Uri.EMPTY else Uri.parse(this)
