/*
 * Rounds a Double to dec decimals, half-up, through BigDecimal, e.g. 2.345 becomes 2.35.
 */
package com.lorrorix.ehealth.utils

import java.math.RoundingMode

fun Double.accuracy(dec: Int = 2) = this.toBigDecimal().setScale(dec, RoundingMode.HALF_UP).toDouble()
