/*
 * Formats a Float as text with exactly two decimals, rounding half-even.
 */
package com.elritra.browser.extensions

import java.text.DecimalFormat

fun Float.autoDecimal2() : String {

    return DecimalFormat("##0.00").format(this)
}
