/*
 * Reaches Throwable's suppressed-exception methods through reflection, so adding a suppressed
 * exception does nothing when the method is not found.
 */
package app.exception

import kotlin.random.Random
import java.lang.reflect.Method

open class SuppressedExceptions {
    /**
     * The object is first used by addSuppressed, and only then does the lookup of the methods run.
     */
    private object SuppressionMethods {

        val addSuppressedMethod: Method?

        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods

            addSuppressedMethod =
                throwableMethods.find {
                    // The method must take exactly one Throwable parameter.
                    it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
                }

            getSuppressedMethod = throwableMethods.find {
                it.name == "getSuppressed"
            }
        }
    }

    /**
     * Adds `exception` to the list of suppressed exceptions of `cause`.
     *
     *
     * Does nothing if `Throwable.addSuppressed` is not available.
     *
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Open so that subclasses can return a different Random.
     */
    open fun createReporter(): Random {
        return Random.Default
    }
}
