package app.compare

/**
 * Extends [NullSafeCompare] without adding members.
 */
open class NullSafeComparator : NullSafeCompare()
