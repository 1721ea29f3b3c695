package tasks

import java.util.concurrent.CancellationException
import k1.a_2
import k1.j_2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for the receiver without a token source.
 */
suspend fun <T> j_2<T>.await(): T {
    return await_internal(null);
}
private suspend fun <T> j_2<T>.await_internal(cancellationTokenSource: a_2?):T {
    // A task that has already completed is answered without suspending
    if (o()) {
        // Checked in this order: a non-null k() is rethrown first, then n() means cancellation,
        // otherwise l() is the result.
        val e = k()
        if (e != null) throw e
        if (n()) throw CancellationException("Task $this was cancelled normally.")
        return l()
    }
    return suspendCancellableCoroutine {cont->
        b(ya.a_2.a,{
            // Same order as the completed path, so both paths agree.
            it.k()?.let(cont::resumeWithException)?:if(it.n())cont.cancel()else cont.resume(it.l())
        })
    }
}
