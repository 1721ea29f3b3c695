@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs this suspending lambda with [receiver] directly in the caller's thread, under the
 * thread context of [completion], and resumes [completion] unless the lambda suspends.
 */
public fun <R, T> (suspend R.() -> T).startUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // The probe may wrap the completion, so every later resume goes through actualCompletion.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread context is installed only for the call. It is restored in
        // finally, even when the lambda throws.
        val oldState = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        // A throw from the lambda becomes a failed result instead of propagating to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // COROUTINE_SUSPENDED means the lambda resumes the completion itself later, so it must not
    // also be resumed here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs [block] with [receiver] directly on this scope coroutine and returns its result,
 * or [COROUTINE_SUSPENDED] if the block suspended or the coroutine still waits for its children.
 * A failure recorded as the final state is thrown.
 */
internal fun <T, R> ScopeCoroutine<T>.runUndispatchedOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A throw is stored as a failed state so that it goes through makeCompletingOnce like a
        // normal result.
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        COROUTINE_SUSPENDED
    } else {
        val state = makeCompletingOnce(result)
        // Children are still running, so the final result arrives later and the caller is told to
        // suspend.
        if (state === COMPLETING_WAITING_CHILDREN) {
            COROUTINE_SUSPENDED
        } else {
            // A failed final state is rethrown to the caller, and a successful one is unboxed to
            // its value.
            if (state is CompletedExceptionally) throw state.cause
            state.unboxState()
        }
    }
}
