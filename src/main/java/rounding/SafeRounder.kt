package rounding

/** Static rounding methods for safely converting floating point numbers to integer values. */
internal class SafeRounder private constructor() {
    companion object {
        /** Rounds a Double to the nearest Int, clamping to the Int range; throws on NaN. */
        fun roundDoubleToInt(value: Double): Int {
            // NaN fails both range comparisons below, so it has to be rejected first.
            if (java.lang.Double.isNaN(value)) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            when {
                // Clamped before rounding because Math.round returns a Long, and toInt would wrap
                // a value such as 3e9 instead of capping it.
                value > Int.MAX_VALUE -> {
                    return Int.MAX_VALUE
                }
                value < Int.MIN_VALUE -> {
                    return Int.MIN_VALUE
                }
            }
            // Halves round up: 2.5 gives 3 and -2.5 gives -2.
            return Math.round(value).toInt()
        }
    }
}
