package app.compare

/**
 * Null-safe comparison of two [Comparable] values.
 */
object ComparableUtils : ComparableBase() {
    /**
     * Delegates to NullSafeCompare, so null sorts first and identical references compare as 0.
     */
    fun compare(a: Comparable<*>?, b: Comparable<*>?): Int {
        return NullSafeCompare.compare(a, b)
    }
}
