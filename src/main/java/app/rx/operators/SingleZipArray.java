/*
 * Waits for every Single in an array and combines their values into one result with a zipper
 * function. With a single source the value is mapped through ZipperApplier. Otherwise a
 * ZipCoordinator holds one indexed inner observer per source and a shared values array. The
 * coordinator's integer counts the sources still pending. Each success fills its slot and
 * decrements, and the success that reaches zero runs the zipper. An error or dispose swaps the
 * count to zero, so only the first of them acts.
 */
package app.rx.operators;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleZipArray<T, R> extends Single<R> {

    final SingleSource<? extends T>[] sources;

    final Function<? super Object[], ? extends R> zipper;

    public SingleZipArray(SingleSource<? extends T>[] sources, Function<? super Object[], ? extends R> zipper) {
        this.sources = sources;
        this.zipper = zipper;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super R> observer) {
        SingleSource<? extends T>[] sources = this.sources;
        int n = sources.length;
        // With one source no coordinator is needed; the zipper still receives a one-element array.
        if (n == 1) {
            new SingleMap<T, R>(sources[0], new ZipperApplier()).subscribe(observer);
            return;
        }

        ZipCoordinator<T, R> parent = new ZipCoordinator<T, R>(observer, n, zipper);

        observer.onSubscribe(parent);

        for (int i = 0; i < n; i++) {
            // Checked before each subscribe so that a source that erred synchronously, or a
            // downstream that disposed, stops the remaining subscriptions.
            if (parent.isDisposed()) {
                return;
            }

            SingleSource<? extends T> source = sources[i];

            if (source == null) {
                // Reporting through innerError also disposes the observers of sources already
                // subscribed at lower indexes.
                parent.innerError(new NullPointerException("One of the sources is null"), i);
                return;
            }

            source.subscribe(parent.subscribers[i]);
        }
    }

    /**
     * Non-static so it can reach the enclosing operator's zipper.
     */
    final class ZipperApplier implements Function<T, R> {

        @Override
        public R apply(T t) throws Exception {
            return ObjectHelper.requireNonNull(zipper.apply(new Object[] { t }), "The zipper returned a null value");
        }

    }

    static final class ZipCoordinator<T, R> extends AtomicInteger implements Disposable {

        final SingleObserver<? super R> downstream;

        final Function<? super Object[], ? extends R> zipper;

        final ZipSingleObserver<T>[] subscribers;

        final Object[] values;

        @SuppressWarnings("unchecked")
        ZipCoordinator(SingleObserver<? super R> observer, int n, Function<? super Object[], ? extends R> zipper) {
            // The count starts at n. With 3 sources, successes take it from 3 to 2 to 1 to 0, and
            // the third success runs the zipper.
            super(n);
            this.downstream = observer;
            this.zipper = zipper;
            ZipSingleObserver<T>[] o = new ZipSingleObserver[n];
            for (int i = 0; i < n; i++) {
                o[i] = new ZipSingleObserver<T>(this, i);
            }
            this.subscribers = o;
            this.values = new Object[n];
        }

        @Override
        public void dispose() {
            // getAndSet(0) lets only the first of dispose and innerError act; a count already at
            // zero means the operator has ended.
            if (getAndSet(0) > 0) {
                for (ZipSingleObserver<T> s : subscribers) {
                    s.dispose2();
                }
            }
        }

        @Override
        public boolean isDisposed() {
            // Also true after all sources succeed, since the count has then reached zero.
            return get() <= 0;
        }

        void innerSuccess(T value, int index) {
            // Each observer writes only its own slot, and this same array is what the zipper
            // receives.
            values[index] = value;
            if (decrementAndGet() == 0) {
                R v;

                try {
                    v = ObjectHelper.requireNonNull(zipper.apply(values), "The zipper returned a null value");
                } catch (Throwable ex) {
                    // Fatal errors are rethrown; any other failure of the zipper becomes
                    // downstream's error.
                    Exceptions.throwIfFatal(ex);
                    downstream.onError(ex);
                    return;
                }

                downstream.onSuccess(v);
            }
        }

        void innerError(Throwable e, int index) {
            if (getAndSet(0) > 0) {
                // The erring source has already terminated, so only the other observers are
                // disposed.
                cancelOthers(index);
                downstream.onError(e);
            } else {
                RxJavaPlugins.onError(e);
            }
        }

        void cancelOthers(int index) {
            ZipSingleObserver<T>[] a = subscribers;
            int n = a.length;

            for (int i = 0; i < index; i++) {
                a[i].dispose2();
            }
            for (int i = index + 1; i < n; i++) {
                a[i].dispose2();
            }
        }
    }

    static final class ZipSingleObserver<T>
            extends AtomicReference<Disposable>
            implements SingleObserver<T> {

        final ZipCoordinator<T, ?> parent;

        final int index;

        ZipSingleObserver(ZipCoordinator<T, ?> parent, int index) {
            this.parent = parent;
            this.index = index;
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSuccess(T value) {
            parent.innerSuccess(value, index);
        }

        @Override
        public void onError(Throwable e) {
            parent.innerError(e, index);
        }

        /**
         * Disposes the source subscription held in this reference; if onSubscribe arrives later,
         * setOnce disposes that one at once.
         */
        public void dispose2() {
            DisposableHelper.dispose(this);
        }
    }
}
