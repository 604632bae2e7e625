package utils

import java.text.DecimalFormat

/** Formats amounts for display: grouped thousands, at most two decimals, none when whole. */
object NumberFormatter {

    @JvmStatic
    fun format(value: Double): String = DecimalFormat("#,##0.##").format(value)
}
