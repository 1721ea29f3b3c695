/*
 * A type that can be told to stop through its single cancel method.
 */
package api

interface Cancellable {
    fun cancel()
}
