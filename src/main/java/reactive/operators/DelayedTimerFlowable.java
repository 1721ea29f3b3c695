/*
 * A Flowable that emits one 0L after a delay on the given scheduler and then completes. If the
 * subscriber has made no valid request by then, it fails with MissingBackpressureException
 * instead. The subscription object is handed to the subscriber first, then scheduled as the
 * delayed Runnable. The Disposable of that scheduled task is stored in the subscription itself, so
 * cancel() can dispose it.
 */
package reactive.operators;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Signals 0L after the initial delay.
 */
public final class DelayedTimerFlowable extends Flowable<Long> {

    final long delay;
    final TimeUnit unit;
    final Scheduler scheduler;

    public DelayedTimerFlowable(long delay, TimeUnit unit, Scheduler scheduler) {
        this.delay = delay;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Subscriber<? super Long> subscriber) {
        DelayedTimerSubscription timer = new DelayedTimerSubscription(subscriber);
        subscriber.onSubscribe(timer);

        // If cancel() already ran, trySet finds the reference disposed and disposes the newly
        // scheduled task instead.
        timer.setResource(scheduler.scheduleDirect(timer, delay, unit));
    }

    static final class DelayedTimerSubscription extends AtomicReference<Disposable>
    implements Subscription, Runnable {

        /**
         * Only a flag: any valid request is enough for the single value. It is volatile because
         * request(n) and run() may run on different threads.
         */
        volatile boolean requested;

        final Subscriber<? super Long> downstream;

        DelayedTimerSubscription(Subscriber<? super Long> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)) {
                requested = true;
            }
        }

        @Override
        public void cancel() {
            // Marks the reference disposed and disposes the stored task, so run() emits nothing
            // afterwards.
            DisposableHelper.dispose(this);
        }

        @Override
        public void run() {
            if (get() != DisposableHelper.DISPOSED) {
                if (requested) {
                    downstream.onNext(0L);
                    // The task reference is replaced before completion, so a later cancel()
                    // disposes a no-op rather than the finished task.
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onComplete();
                } else {
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onError(new MissingBackpressureException("Can't deliver value due to lack of requests"));
                }
            }
        }

        public void setResource(Disposable resource) {
            DisposableHelper.trySet(this, resource);
        }
    }
}
