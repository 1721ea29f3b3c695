package rounding

/** Rounds a Double to the nearest Int, clamping to the Int range; throws on NaN. */
fun Double.roundDoubleToInt() = SafeRounder.roundDoubleToInt(this)
