/*
 * Maps each device type to the exact title string used to store and identify it; lookup is
 * case-sensitive and falls back to MONARCH, which is also the default.
 */
package com.selrovik.keystone.android.upload.upload.enums

/**
 * lists device types
 *
 */
enum class DeviceType(val title: String)  {
    AURORA("Aurora"),
    BLACK_CANYON("BlackCanyon"),
    BRYCE_CANYON("BryceCanyon"),
    DRAX("drax"),
    GLACIER("Glacier"),
    GRAND_TETON("GrandTeton"),
    KINGS_CANYON("MyCloud EX2"),
    LIGHTNING("MyCloud EX4"),
    MONARCH("monarch"),
    MONARCH2("monarch2"),
    PELICAN("pelican"),
    PELICAN2("pelican2"),
    RANGER_PEAK("RangerPeak"),
    ROCKET("rocket"),
    SEQUOIA("MyCloud"),
    SPRITE("Sprite"),
    YELLOWSTONE("Yellowstone"),
    YODA("yoda"),
    YODA_PLUS("yodaplus"),
    YODA_PLUS2("yodaplus2"),
    YOSEMITE("Yosemite"),
    ZION("MyCloud Mirror");

    companion object {
        /**
         * Get device enum value matching title
         */
        fun findByTitle(text: String): DeviceType {
            for (deviceType in values()) {
                // Exact comparison, so "mycloud" does not match SEQUOIA's "MyCloud" and falls
                // through to MONARCH.
                if (deviceType.title == text) {
                    return deviceType
                }
            }
            // Unknown or empty titles never fail; they map to MONARCH, the same as getDefault().
            return DeviceType.MONARCH
        }

        /**
         * Get default device enum
         */
        fun getDefault() : DeviceType {
            return DeviceType.MONARCH
        }
    }
}
