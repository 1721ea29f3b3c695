package app.compare

/**
 * Null-safe comparison logic for Comparable objects.
 * Null values are considered less than non-null values.
 * Same references are considered equal.
 */
open class NullSafeCompare {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T : Comparable<*>> compare(a: T?, b: T?): Int {
            // The reference check comes first, so compare(null, null) returns 0 rather than -1.
            return when {
                a === b -> 0
                a == null -> -1
                // At this point a is non-null, so a null b always sorts after it.
                b == null -> 1
                else -> (a as Comparable<Any>).compareTo(b)
            }
        }
    }
}
