/*
 * Subscribes to a Single, maps its success value to an ObservableSource with the mapper, and
 * relays that source's items and its terminal event downstream. One FlatMapObserver serves both
 * stages. Because it extends AtomicReference<Disposable>, each onSubscribe replaces the stored
 * disposable, first with the Single's and then with the inner source's, so dispose reaches
 * whichever stage is current. A Single error, a mapper exception or a null mapped source ends the
 * stream with onError.
 */
package operators;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

/**
 * Maps the success value of the source SingleSource into an ObservableSource and
 * emits its items.
 *
 * @param <T> the source value type
 * @param <R> the result value type
 */
public final class FlatMapObservable<T, R> extends Observable<R> {

    final SingleSource<T> source;

    final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

    /**
     * Constructor.
     *
     * @param source
     *            the SingleSource to map
     * @param mapper
     *            the function that receives the success value and returns an
     *            ObservableSource.
     */
    public FlatMapObservable(
            SingleSource<T> source,
            Function<? super T, ? extends ObservableSource<? extends R>> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void subscribeActual(Observer<? super R> observer) {
        FlatMapObserver<T, R> parent = new FlatMapObserver<T, R>(observer, mapper);
        // Downstream gets the parent before the Single is subscribed, so it can dispose even while
        // the Single is still pending.
        observer.onSubscribe(parent);
        source.subscribe(parent);
    }

    static final class FlatMapObserver<T, R>
    extends AtomicReference<Disposable>
    implements Observer<R>, SingleObserver<T>, Disposable {

        final Observer<? super R> downstream;

        final Function<? super T, ? extends ObservableSource<? extends R>> mapper;

        FlatMapObserver(Observer<? super R> actual, Function<? super T,
                ? extends ObservableSource<? extends R>> mapper) {
            this.downstream = actual;
            this.mapper = mapper;
        }

        @Override
        public void onSuccess(T value) {
            ObservableSource<? extends R> p;
            try {
                // A null result becomes a NullPointerException, which the catch below sends
                // downstream.
                p = ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null Publisher");
            } catch (Throwable ex) {
                // Fatal errors such as VirtualMachineError are rethrown rather than delivered to
                // onError.
                Exceptions.throwIfFatal(ex);
                downstream.onError(ex);
                return;
            }

            // Subscribing this same observer to the inner source calls onSubscribe again, which
            // swaps in the inner source's disposable.
            p.subscribe(this);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onSubscribe(Disposable d) {
            // replace does not dispose the previous disposable, but if this observer is already
            // disposed, the incoming one is disposed at once.
            DisposableHelper.replace(this, d);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onNext(R t) {
            downstream.onNext(t);
        }
    }
}
