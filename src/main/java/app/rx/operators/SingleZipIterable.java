/*
 * Performs the same zip as SingleZipArray, but the sources come from an Iterable. They are copied
 * into an array before any is subscribed, and SingleZipArray's coordinator and inner observers are
 * reused.
 */
package app.rx.operators;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.Arrays;
import java.util.NoSuchElementException;

public final class SingleZipIterable<T, R> extends Single<R> {

    final Iterable<? extends SingleSource<? extends T>> sources;

    final Function<? super Object[], ? extends R> zipper;

    public SingleZipIterable(Iterable<? extends SingleSource<? extends T>> sources, Function<? super Object[], ? extends R> zipper) {
        this.sources = sources;
        this.zipper = zipper;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void subscribeActual(SingleObserver<? super R> observer) {
        // The array grows by a quarter when full: 8 slots become 10, then 12, then 15.
        SingleSource<? extends T>[] a = new SingleSource[8];
        int n = 0;
        try {
            for (SingleSource<? extends T> element : sources) {
                // A null element ends the subscribe with an error before any source is subscribed.
                if (element == null) {
                    EmptyDisposable.error(new NullPointerException("One of the sources is null"), observer);
                    return;
                }
                if (n == a.length) {
                    a = Arrays.copyOf(a, n + (n >> 2));
                }
                a[n++] = element;
            }
        } catch (Throwable ex) {
            // Failures thrown by the Iterable or its iterator reach the observer the same way.
            Exceptions.throwIfFatal(ex);
            EmptyDisposable.error(ex, observer);
            return;
        }

        // No sources at all is an error rather than an empty result, since there is no value to
        // zip.
        if (n == 0) {
            EmptyDisposable.error(new NoSuchElementException(), observer);
            return;
        } else if (n == 1) {
            new SingleMap<T, R>(a[0], new ZipperApplier()).subscribe(observer);
            return;
        }

        // From here the flow matches SingleZipArray.subscribeActual.
        SingleZipArray.ZipCoordinator<T, R> parent = new SingleZipArray.ZipCoordinator<T, R>(observer, n, zipper);

        observer.onSubscribe(parent);

        for (int i = 0; i < n; i++) {
            if (parent.isDisposed()) {
                return;
            }

            a[i].subscribe(parent.subscribers[i]);
        }
    }

    /**
     * Wraps the lone value in a one-element array for the zipper and rejects a null result.
     */
    final class ZipperApplier implements Function<T, R> {

        @Override
        public R apply(T t) throws Exception {
            return ObjectHelper.requireNonNull(zipper.apply(new Object[] { t }), "The zipper returned a null value");
        }

    }
}
