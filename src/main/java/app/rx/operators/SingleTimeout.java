package app.rx.operators;

import o3.s_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Emits the source's single result unless the timer fires first. On timeout it switches to other,
 * or signals a TimeoutException when other is null.
 */
public final class SingleTimeout<T> extends o3.o_2<T> {

    final o3.s_2<T> source;

    final long timeout;

    final TimeUnit unit;

    final o3.n_2 scheduler;

    final o3.s_2<? extends T> other;

    public SingleTimeout(o3.s_2<T> source, long timeout, TimeUnit unit, o3.n_2 scheduler,
                         o3.s_2<? extends T> other) {
        this.source = source;
        this.timeout = timeout;
        this.unit = unit;
        this.scheduler = scheduler;
        this.other = other;
    }

    @Override
    protected void r(o3.q_2 <? super T> observer) {

        TimeoutMainObserver<T> parent = new TimeoutMainObserver<T>(observer, other, timeout, unit);
        // The downstream gets parent before the timer starts and the source is subscribed, so
        // disposing parent can cancel both.
        observer.d(parent);

        // The timer handle goes into parent.task so that a success or error can cancel it. parent
        // is itself the Runnable that runs on timeout.
        v3.c_2.g(parent.task, scheduler.c(parent, timeout, unit));

        source.a(parent);
    }

    /**
     * 整合上流数据與fallback, 並處理Timeout事件
     */
    static final class TimeoutMainObserver<T>
            extends AtomicReference<s3.b>
            implements o3.q_2<T>, Runnable, s3.b {

        final o3.q_2<? super T> downstream;

        final TimeUnit timeoutUnit;

        s_2<? extends T> fallback;

        final long timeoutDelay;

        final AtomicReference<s3.b> task;

        final TimeoutFallbackObserver<T> fallbackObserver;

        TimeoutMainObserver(o3.q_2<? super T> downstream, s_2<? extends T> fallback, long timeoutDelay, TimeUnit timeoutUnit) {
            this.downstream = downstream;
            this.fallback = fallback;
            this.timeoutDelay = timeoutDelay;
            this.timeoutUnit = timeoutUnit;
            this.task = new AtomicReference<s3.b>();
            // fallbackObserver exists only when a fallback is given, which is why dispose checks
            // it for null.
            if (fallback != null) {
                this.fallbackObserver = new TimeoutFallbackObserver<T>(downstream);
            } else {
                this.fallbackObserver = null;
            }
        }

        @Override
        public void d(s3.b d) {
            v3.c_2.i(this, d);
        }

        @Override
        public void a(Throwable e) {
            // Success, error and timeout each race to swap the held reference to DISPOSED. Only
            // the winner signals downstream, so exactly one terminal event is delivered.
            s3.b a = get();
            if (a != v3.c_2.DISPOSED
                    && compareAndSet(a, v3.c_2.DISPOSED)) {
                v3.c_2.a(task);
                downstream.a(e);
            } else {
                // A losing error goes to k4.a_2.q rather than downstream, which has already
                // received its terminal event.
                k4.a_2.q(e);
            }
        }

        @Override
        public void c(T value) {
            s3.b a = get();
            if (a != v3.c_2.DISPOSED
                    && compareAndSet(a, v3.c_2.DISPOSED)) {
                v3.c_2.a(task);
                downstream.c(value);
            }
        }

        @Override
        public boolean f() {
            return v3.c_2.b(get());
        }

        @Override
        public void dispose() {
            v3.c_2.a(this);
            v3.c_2.a(task);
            TimeoutFallbackObserver<T> f = fallbackObserver;
            if (f != null) {
                v3.c_2.a(f);
            }
        }

        @Override
        public void run() {
            s3.b a = get();
            if (a != v3.c_2.DISPOSED
                    && compareAndSet(a, v3.c_2.DISPOSED)) {
                // a is null when the timeout fires before the source called d, so there is nothing
                // to dispose.
                if (a != null) {
                    a.dispose();
                }
                s_2<? extends T> f = this.fallback;
                if (f == null) {
                    downstream.a(new TimeoutException(i4.h_2.c(timeoutDelay, timeoutUnit)));
                } else {
                    // Clearing fallback before subscribing means it is subscribed at most once.
                    this.fallback = null;
                    f.a(fallbackObserver);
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
            extends AtomicReference<s3.b>
            implements o3.q_2<T> {

        final o3.q_2<? super T> downstream;

        TimeoutFallbackObserver(o3.q_2<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void d(s3.b d) {
            v3.c_2.i(this, d);
        }

        @Override
        public void a(Throwable e) {
            downstream.a(e);
        }

        @Override
        public void c(T value) {
            downstream.c(value);
        }
    }
}
