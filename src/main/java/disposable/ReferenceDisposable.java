/*
 * Holds a resource in an atomic reference where null means disposed, so subclasses only supply
 * release.
 */
package disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.atomic.AtomicReference;

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    ReferenceDisposable(T value) {
        super(ObjectHelper.requireNonNull(value, "value is null"));
    }

    protected abstract void release(T value);

    @Override
    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        if (get() != null) {
            // getAndSet lets exactly one racing caller take the value, so release runs at most
            // once; the get check first skips the write when already disposed.
            T value = getAndSet(null);
            if (value != null) {
                release(value);
            }
        }
    }
}
