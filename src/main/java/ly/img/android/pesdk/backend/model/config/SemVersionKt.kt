@file:JvmName("SemVersionKt")

package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

/**
 * Parse the passed version String and create an SemVersion
 *
 * @param version the version String to parse
 * @throws ParseException  if the passed String is not a SEMVERSION String
 */
@Throws(ParseException::class)
fun SemVersion(version: String): SemVersion = SemVersion.parse(version)
