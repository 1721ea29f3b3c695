package app.stream

import kotlin.properties.ReadWriteProperty

/**
 * Lazy initializer utility for properties
 */
fun <T> lazy(initializer: () -> T): ReadWriteProperty<Any?, T> {
    // Returns a read-write delegate, so unlike the standard lazy the property can be reassigned.
    return LazyValue(initializer)
}
