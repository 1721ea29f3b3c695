/*
 * Mutable entry set whose contains and remove are final and delegate to the subclass's
 * matchesEntry and removeEntry, leaving other operations to AbstractMutableSet.
 */
package app.util.map

abstract class MapEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {

  abstract fun removeEntry(element: Map.Entry<*, *>): Boolean

  abstract fun matchesEntry(element: Map.Entry<K, V>): Boolean

  final override fun contains(element: E): Boolean {
    return containsEntry(element)
  }

  fun containsEntry(element: E): Boolean = matchesEntry(element)

  final override fun remove(element: E): Boolean {
    return removeEntry(element)
  }
}
