/*
 * Makes a Single source signal within a time limit. If it does not, the result is a
 * TimeoutException or a switch to a fallback Single. subscribeActual gives the main observer to
 * downstream, starts a scheduler timer on it, and only then subscribes to the source. The main
 * observer's own reference holds the upstream Disposable and also acts as a one-shot gate.
 * onSuccess, onError and the timer's run each race to swap it to DISPOSED, and only the winner
 * goes on. A fallback, when present, is subscribed through a second observer that forwards
 * straight to downstream.
 */
package app.rx.operators;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleTimeout<T> extends Single<T> {

    final SingleSource<T> source;

    final long timeout;

    final TimeUnit unit;

    final Scheduler scheduler;

    /**
     * May be null; a timeout then ends in TimeoutException instead of switching sources.
     */
    final SingleSource<? extends T> other;

    public SingleTimeout(SingleSource<T> source, long timeout, TimeUnit unit, Scheduler scheduler,
                         SingleSource<? extends T> other) {
        this.source = source;
        this.timeout = timeout;
        this.unit = unit;
        this.scheduler = scheduler;
        this.other = other;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {

        TimeoutMainObserver<T> parent = new TimeoutMainObserver<T>(observer, other, timeout, unit);
        observer.onSubscribe(parent);

        // The timer starts before the source is subscribed, so it can fire before the source calls
        // onSubscribe. If downstream already disposed parent inside onSubscribe, task holds
        // DISPOSED and replace disposes the new timer at once.
        DisposableHelper.replace(parent.task, scheduler.scheduleDirect(parent, timeout, unit));

        source.subscribe(parent);
    }

    /**
     * 整合上流数据與fallback, 並處理Timeout事件
     */
    static final class TimeoutMainObserver<T>
            extends AtomicReference<Disposable>
            implements SingleObserver<T>, Runnable, Disposable {

        final SingleObserver<? super T> downstream;

        final TimeUnit timeoutUnit;

        SingleSource<? extends T> fallback;

        final long timeoutDelay;

        /**
         * Holds the timer's Disposable; it is disposed on every winning terminal event so a late
         * timer cannot fire.
         */
        final AtomicReference<Disposable> task;

        /**
         * Created only when a fallback is given, so it is null exactly when fallback starts out
         * null.
         */
        final TimeoutFallbackObserver<T> fallbackObserver;

        TimeoutMainObserver(SingleObserver<? super T> downstream, SingleSource<? extends T> fallback, long timeoutDelay, TimeUnit timeoutUnit) {
            this.downstream = downstream;
            this.fallback = fallback;
            this.timeoutDelay = timeoutDelay;
            this.timeoutUnit = timeoutUnit;
            this.task = new AtomicReference<Disposable>();
            if (fallback != null) {
                this.fallbackObserver = new TimeoutFallbackObserver<T>(downstream);
            } else {
                this.fallbackObserver = null;
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
            // If run already swapped in DISPOSED, setOnce disposes this late upstream Disposable
            // instead of storing it.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onError(Throwable e) {
            Disposable a = get();
            // Winning the compare-and-set away from a non-DISPOSED value makes this the one
            // terminal event; the timer is then cancelled.
            if (a != DisposableHelper.DISPOSED
                    && compareAndSet(a, DisposableHelper.DISPOSED)) {
                DisposableHelper.dispose(task);
                downstream.onError(e);
            } else {
                // A losing error goes to RxJavaPlugins.onError rather than downstream, which has
                // already received its terminal event.
                RxJavaPlugins.onError(e);
            }
        }

        @Override
        public void onSuccess(T value) {
            Disposable a = get();
            // A success that loses the race to the timer or to an error is dropped without any
            // signal.
            if (a != DisposableHelper.DISPOSED
                    && compareAndSet(a, DisposableHelper.DISPOSED)) {
                DisposableHelper.dispose(task);
                downstream.onSuccess(value);
            }
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void dispose() {
            // Setting DISPOSED here also blocks later onSuccess, onError and run, since each of
            // them proceeds only while the reference is not DISPOSED.
            DisposableHelper.dispose(this);
            DisposableHelper.dispose(task);
            TimeoutFallbackObserver<T> f = fallbackObserver;
            if (f != null) {
                DisposableHelper.dispose(f);
            }
        }

        @Override
        public void run() {
            Disposable a = get();
            if (a != DisposableHelper.DISPOSED
                    && compareAndSet(a, DisposableHelper.DISPOSED)) {
                // a is null when the timeout fires before the source called onSubscribe, so there
                // is nothing to dispose.
                if (a != null) {
                    a.dispose();
                }
                SingleSource<? extends T> f = this.fallback;
                if (f == null) {
                    downstream.onError(new TimeoutException(ExceptionHelper.timeoutMessage(timeoutDelay, timeoutUnit)));
                } else {
                    // Dropping the field releases the fallback source once it has been subscribed.
                    this.fallback = null;
                    f.subscribe(fallbackObserver);
                }
            }
        }
    }

    /**
     * 將Fallback 與上游訂閱者整合，當其發送推送資料時，則上游訂閱會收到
     * Single為最多允許一個推送元素，所以只需要處理成功或失敗事件
     *
     */
    static final class TimeoutFallbackObserver<T>
            extends AtomicReference<Disposable>
            implements SingleObserver<T> {

        final SingleObserver<? super T> downstream;

        TimeoutFallbackObserver(SingleObserver<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Keeping the fallback's Disposable in this reference lets the main observer's dispose
            // cancel the fallback.
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }
    }
}
