/*
 * Holds either a successful value or an exception in one sealed type. Each subclass overrides only
 * its own getter, so getData returns null on a Failure and getError returns null on a Success.
 * Equality and hash codes follow the wrapped value or error.
 */
package app.result

sealed class Result<V : Any, E : Exception> {

    open fun getData(): V? = null

    open fun getError(): E? = null

    class Success<V : Any, E : Exception>(@JvmField val value: V) : Result<V, E>() {

        override fun getData(): V = value

        fun getValue(): V = value

        override fun equals(other: Any?): Boolean = this === other || (other is Success<*, *> && value == other.value)

        override fun hashCode(): Int = value.hashCode()

        override fun toString(): String = "[Success: $value]"
    }

    class Failure<V : Any, E : Exception>(@JvmField val error: E) : Result<V, E>() {

        override fun getError(): E = error

        fun getException(): E = error

        override fun equals(other: Any?): Boolean = this === other || (other is Failure<*, *> && error == other.error)

        override fun hashCode(): Int = error.hashCode()

        override fun toString(): String = "[Failure: $error]"
    }

    companion object Factory {
        fun <V : Any, E : Exception> failure(ex: E): Failure<V, E> = Failure(ex)

        fun <V : Any, E : Exception> success(v: V): Success<V, E> = Success(v)

        /**
         * Runs f and wraps its return in a Success. Any Exception it throws is cast to E and
         * wrapped in a Failure, while other throwables still propagate.
         */
        inline fun <V : Any, E : Exception> runCatching(f: () -> V): Result<V, E> {
            return try {
                val result: V = f()
                success(result)
            } catch (e: Exception) {
                failure(e as E)
            }
        }
    }
}
