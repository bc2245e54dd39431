package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

/**
 * A class to normalize SEMVERSION
 */
data class SemVersion(
    var major: Int,
    var minor: Int,
    var patch: Int
) : Comparable<SemVersion> {

    /**
     * Compare this class with other instances of this
     */
    override operator fun compareTo(other: SemVersion): Int {
        // Ordering is lexicographic: major decides first, then minor, then patch, so 2.0.0 > 1.9.9
        // and 1.2.3 == 1.2.3.
        return if (major >= other.major) {
            if (major > other.major) 1
            else {
                if (minor >= other.minor) {
                    if (minor > other.minor) 1
                    else {
                        if (patch >= other.patch) {
                            if (patch > other.patch) 1
                            else 0
                        } else -1
                    }
                } else -1
            }
        } else -1
    }

    companion object {
        /**
         * RegEx Pattern to extract the version data of the Version String
         */
        private val REGEX = Regex("([0-9]+)[.]?([0-9]*)[.]?([0-9]*)")

        /**
         * Parse the passed version String and create an SemVersion
         *
         * @param version the version String to parse
         * @throws ParseException  if the passed String is not a SEMVERSION String
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun parse(version: String): SemVersion {
            // find() takes the first digit run anywhere, so "v2.1" gives 2.1.0 and "1.2.3-beta"
            // gives 1.2.3. Only input with no digit at all yields null.
            val result = REGEX.find(version)?.groupValues

            if (result != null) {
                val (_, major, minor, patch) = result

                // Absent minor or patch groups are empty and become 0, so "4" gives 4.0.0. Digit
                // runs beyond Int range make toInt throw NumberFormatException, not
                // ParseException.
                return SemVersion(
                    if (major.length > 0) ("0$major").toInt() else 0,  /* major */
                    if (minor.length > 0) ("0$minor").toInt() else 0,  /* minor */
                    if (patch.length > 0) ("0$patch").toInt() else 0 /* patch */
                )
            }
            throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
        }
    }
}
