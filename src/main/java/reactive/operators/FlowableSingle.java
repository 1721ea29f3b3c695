package reactive.operators;

import java.util.NoSuchElementException;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.fuseable.FuseToFlowable;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import org.reactivestreams.Subscription;

/**
 * Signals the only element from the source, or the default value if the source is empty.
 * <p>Signals NoSuchElementException if the source is empty and there is no default value,
 * and IllegalArgumentException if the source signals more than one element.
 */
public final class FlowableSingle<T> extends Single<T> implements FuseToFlowable<T> {

    /**
     * Stored as given; this class only passes it on and subscribes to it.
     */
    final Flowable<T> source;

    final T defaultValue;

    public FlowableSingle(Flowable<T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    public Flowable<T> fuseToFlowable() {
        // The trailing true is passed along with the source and the default.
        return RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableSingle<T>(source, defaultValue, true));
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> t) {
        source.subscribe(new SingleElementSubscriber<T>(t, defaultValue));
    }

    static final class SingleElementSubscriber<T> implements FlowableSubscriber<T>, Disposable {
        final SingleObserver<? super T> downstream;

        final T defaultValue;

        Subscription upstream;

        /**
         * First element seen, or null while none has arrived; cleared once the stream completes.
         */
        T value;

        /**
         * Once set, later signals are ignored, except that a late error goes to
         * RxJavaPlugins.onError instead of downstream.
         */
        boolean done;

        SingleElementSubscriber(SingleObserver<? super T> actual, T defaultValue) {
            this.downstream = actual;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }
            done = true;
            // Marking upstream as CANCELLED makes isDisposed() report true after termination.
            upstream = SubscriptionHelper.CANCELLED;
            downstream.onError(t);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            upstream = SubscriptionHelper.CANCELLED;
            T v = value;
            // Cleared before emitting so the element is not held after completion.
            value = null;
            // An empty source falls back to defaultValue; with no default, NoSuchElementException
            // is signalled.
            if (v == null) {
                v = defaultValue;
            }
            if (v != null) {
                downstream.onSuccess(v);
            } else {
                downstream.onError(new NoSuchElementException());
            }
        }

        @Override
        public void dispose() {
            upstream.cancel();
            upstream = SubscriptionHelper.CANCELLED;
        }

        @Override
        public void onNext(T t) {
            if (done) {
                return;
            }

            // A stored value means this is the second element: cancel upstream and fail at once.
            if (value != null) {
                done = true;
                upstream.cancel();
                upstream = SubscriptionHelper.CANCELLED;
                downstream.onError(new IllegalArgumentException("Sequence contains more than one element!"));
                return;
            }

            value = t;
        }

        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.validate(upstream, s)) {
                // Stored before downstream.onSubscribe(this) so a dispose() made from there has an
                // upstream to cancel.
                upstream = s;
                downstream.onSubscribe(this);
                // Requests without bound so a second element can arrive and be detected.
                s.request(Long.MAX_VALUE);
            }
        }

        @Override
        public boolean isDisposed() {
            return upstream == SubscriptionHelper.CANCELLED;
        }
    }
}
