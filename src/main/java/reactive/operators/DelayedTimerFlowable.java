package reactive.operators;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import o3.n_2;

/**
 * Signals 0L after the initial delay.
 */
public final class DelayedTimerFlowable extends o3.g_2<Long> {

    final long delay;
    final TimeUnit unit;
    final n_2 scheduler;

    public DelayedTimerFlowable(long delay, TimeUnit unit, n_2 scheduler) {
        this.delay = delay;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    public void l(kb.b<? super Long> subscriber) {
        DelayedTimerSubscription timer = new DelayedTimerSubscription(subscriber);
        // The subscriber gets the subscription before the task is scheduled, so its request and
        // cancel are in place before run() can fire.
        subscriber.g(timer);

        timer.setResource(scheduler.c(timer, delay, unit));
    }

    static final class DelayedTimerSubscription extends AtomicReference<s3.b>
    implements kb.c_2, Runnable {

        /**
         * Only a flag: any valid request is enough for the single value. It is volatile because
         * f(n) and run() may run on different threads.
         */
        volatile boolean requested;

        final kb.b<? super Long> downstream;

        DelayedTimerSubscription(kb.b<? super Long> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void f(long n) {
            if (h4.f_2.k(n)) {
                requested = true;
            }
        }

        @Override
        public void cancel() {
            v3.c_2.a(this);
        }

        @Override
        public void run() {
            // A cancelled timer emits nothing.
            if (get() != v3.c_2.DISPOSED) {
                if (requested) {
                    downstream.e(0L);
                    lazySet(v3.d_2.INSTANCE);
                    downstream.b();
                } else {
                    lazySet(v3.d_2.INSTANCE);
                    downstream.a(new t3.c_2("Can't deliver value due to lack of requests"));
                }
            }
        }

        public void setResource(s3.b resource) {
            v3.c_2.j(this, resource);
        }
    }
}
