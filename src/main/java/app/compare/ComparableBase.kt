package app.compare

/**
 * The null-safe comparison base that ComparableUtils extends.
 */
typealias ComparableBase = NullSafeCompare
