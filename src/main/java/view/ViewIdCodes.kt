package view

import android.view.View

fun viewCode(view: View) = parityCode(view.id)

fun parityCode(code: Int) = if (code % 2 == 0) 2 else 1

// Mode -1 gives 1, or 2 for even codes not ending in 1; any other mode gives 2.
fun adjustedCode(code: Int, mode: Int) = when (mode) {
    -1 -> if (endsWithOne(code).not() && code % 2 == 0) 2 else 1
    else -> 2
}

/**
 * Negative codes never match: -11 % 10 is -1.
 */
fun endsWithOne(code: Int) = code % 10 == 1
