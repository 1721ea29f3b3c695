package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes [completion] with the failure [e] and rethrows it.
 */
private fun resumeFailureAndRethrow(completion: Continuation<*>, e: Throwable) {
    // The completion is resumed first so it records the failure, and the rethrow then still
    // reports it to the caller.
    completion.resumeWith(Result.failure(e))
    throw e
}

/**
 * Resumes this already created continuation with [Unit] in cancellable mode.
 * If that fails, [fatalCompletion] is resumed with the failure.
 */
public fun Continuation<Unit>.startCancellable(fatalCompletion: Continuation<*>) {
    try {
        // The resume goes through the interceptor, so the body may run on its dispatcher rather
        // than on this thread.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeFailureAndRethrow(fatalCompletion, e)
    }
}

/**
 * Starts this suspending lambda with [receiver] as a coroutine in cancellable mode.
 * If starting fails, [completion] is resumed with the failure.
 */
public fun <R, T> (suspend R.() -> T).startCancellableWithReceiver(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created unintercepted and then intercepted, so even its first step is
        // dispatched. onCancellation is passed through unchanged.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeFailureAndRethrow(completion, e)
    }
}
