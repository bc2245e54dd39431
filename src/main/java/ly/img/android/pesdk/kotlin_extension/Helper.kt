package ly.img.android.pesdk.kotlin_extension

import androidx.core.math.MathUtils

/**
 * Searches the position of [value] between [fromIndex] and [toIndex],
 * using [searchResult] to look up the value at a given index.
 *
 * The returned position is clamped to the range [fromIndex]..[toIndex].
 */

fun binarySearch(fromIndex: Int, toIndex: Int, value: Int, searchResult: (index: Int) -> Int): Int {
    // With fromIndex 0, toIndex 4, lookup i*10 and value 25, probes hit indices 4, 1, 2, 3 and the
    // result is 2, the index holding 20.
    var result = toIndex - fromIndex
    var high = result shl 1
    var low = 0

    while (low <= high) {
        val mid = ((high - low) shr 1) + low
        val index = fromIndex + mid
        val midVal = searchResult(index)

        if (value < midVal) {
            result = mid - 1
            high = result
        } else if (value > midVal) {
            // A value above the entry at or past toIndex returns toIndex without probing further.
            if (index >= toIndex) {
                return toIndex
            }
            low = mid + 1
        } else {
            result = mid
            break
        }
    }
    return MathUtils.clamp(result + fromIndex, fromIndex, toIndex)
}

/**
 * Runs [block] and returns its result, or null after printing the stack trace if it throws.
 */
fun <X> continueWithExceptions(block: () -> X): X? {
    // Only Exception is caught, so Errors still propagate. A block that returns null looks the
    // same as a failure.
    try {
        return block.invoke()
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

/**
 * Applies block repeatedly and returns the last non-null result. For example, 1 doubled while
 * below 8 gives 8. This never returns if block never yields null.
 */
fun <T> T.loopAsLongNotNull(block: (T) -> T?): T {
    var current: T = this
    while (true) {
        current = block.invoke(current) ?: break
    }
    return current
}
