/*
 * Delegate that runs its initializer on the first read and caches the result; a write replaces the
 * cached value.
 */
package app.stream

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate for lazy initialization
 */
internal class LazyValue<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var value: Any? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // Null doubles as "not yet set", so an initializer that returns null fails checkNotNull
        // with IllegalStateException.
        if (value == null) {
            value = checkNotNull(initializer()) {
                "Initializer block of property ${property.name} return null"
            }
        }

        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
