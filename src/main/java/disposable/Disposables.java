/*
 * Static factories for Disposable instances.
 */
package disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;

public final class Disposables {

    public static Disposable fromRunnable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }


    /**
     * Returns the one shared instance, which RxJava reports as already disposed.
     */
    public static Disposable disposed() {
        return EmptyDisposable.INSTANCE;
    }

    public static Disposable empty() {
        // Builds a new wrapper around a no-op runnable, so each call returns a distinct instance.
        return fromRunnable(Functions.EMPTY_RUNNABLE);
    }
}
