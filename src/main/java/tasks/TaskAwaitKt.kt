package tasks

import java.util.concurrent.CancellationException
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for the receiver without a token source.
 */
suspend fun <T> Task<T>.await(): T {
    return await_internal(null);
}
private suspend fun <T> Task<T>.await_internal(cancellationTokenSource: CancellationTokenSource?):T {
    // A task that has already completed is answered without suspending
    if (isComplete()) {
        // Checked in this order: a non-null getException() is rethrown first, then isCanceled()
        // means cancellation, otherwise getResult() is the result.
        val e = getException()
        if (e != null) throw e
        if (isCanceled()) throw CancellationException("Task $this was cancelled normally.")
        return getResult()
    }
    return suspendCancellableCoroutine {cont->
        addOnCompleteListener(DirectExecutor,{
            // Same order as the completed path, so both paths agree.
            it.getException()?.let(cont::resumeWithException)?:if(it.isCanceled())cont.cancel()else cont.resume(it.getResult())
        })
    }
}
