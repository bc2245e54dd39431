package app.media.utils

/**
 * True when other occurs in this string, letters compared without case.
 */
fun String.containsIgnoreCase(other: String): Boolean = contains(other, ignoreCase = true)
