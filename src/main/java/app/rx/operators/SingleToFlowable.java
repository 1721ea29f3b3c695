package app.rx.operators;

import o3.s_2;

/**
 * Exposes a Single as a Flowable of at most one item. The value is passed to k and an error to
 * a.a.
 */
public final class SingleToFlowable<T> extends o3.g_2<T> {

    final s_2<? extends T> source;

    public SingleToFlowable(s_2<? extends T> source) {
        this.source = source;
    }

    @Override
    public void l(kb.b<? super T> s) {
        source.a(new SingleToFlowableSubscriber<T>(s));
    }

    static final class SingleToFlowableSubscriber<T> extends h4.b<T> implements o3.q_2<T> {

        s3.b upstream;

        SingleToFlowableSubscriber(kb.b<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void a(Throwable e) {
            a.a(e);
        }

        @Override
        public void d(s3.b d) {
            if (v3.c_2.k(this.upstream, d)) {
                this.upstream = d;

                a.g(this);
            }
        }

        @Override
        public void c(T value) {
            k(value);
        }

        /**
         * Cancel also disposes the single's subscription stored in d.
         */
        @Override
        public void cancel() {
            super.cancel();
            upstream.dispose();
        }
    }
}
