/*
 * Bridges a Single to a Reactive Streams Subscriber. One object is both the Single's observer and
 * the downstream Subscription, so subscribeActual only has to subscribe the source to it.
 */
package app.rx.operators;

import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;

import org.reactivestreams.Subscriber;

/**
 * Exposes a Single as a Flowable of at most one item. The value is passed to complete and an error
 * to downstream.onError.
 */
public final class SingleToFlowable<T> extends Flowable<T> {

    final SingleSource<? extends T> source;

    public SingleToFlowable(SingleSource<? extends T> source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> s) {
        source.subscribe(new SingleToFlowableSubscriber<T>(s));
    }

    static final class SingleToFlowableSubscriber<T> extends DeferredScalarSubscription<T> implements SingleObserver<T> {

        Disposable upstream;

        SingleToFlowableSubscriber(Subscriber<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second onSubscribe. Downstream receives this subscription only
            // after upstream is stored, so cancel always finds upstream set.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            // DeferredScalarSubscription holds the value until downstream has requested, then
            // emits it and completes.
            complete(value);
        }

        /**
         * Cancel also disposes the single's subscription stored in onSubscribe.
         */
        @Override
        public void cancel() {
            // The deferred value is cancelled first, then the Single itself is disposed.
            super.cancel();
            upstream.dispose();
        }
    }
}
