package reactive.operators;

import java.util.NoSuchElementException;

import o3.o_2;
import o3.q_2;

/**
 * Signals the only element from the source, or the default value if the source is empty.
 * <p>Signals NoSuchElementException if the source is empty and there is no default value,
 * and IllegalArgumentException if the source signals more than one element.
 */
public final class FlowableSingle<T> extends o_2<T> implements x3.a_2<T> {

    /**
     * Stored as given; this class only passes it on and subscribes to it.
     */
    final o3.g_2<T> source;

    final T defaultValue;

    public FlowableSingle(o3.g_2<T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    public o3.g_2<T> b() {
        // The trailing true is passed along with the source and the default.
        return k4.a_2.l(new h_2<T>(source, defaultValue, true));
    }

    @Override
    protected void r(q_2<? super T> t) {
        source.k(new SingleElementSubscriber<T>(t, defaultValue));
    }

    static final class SingleElementSubscriber<T> implements o3.h_2<T>, s3.b {
        final q_2<? super T> downstream;

        final T defaultValue;

        kb.c_2 upstream;

        /**
         * First element seen, or null while none has arrived; cleared once the stream completes.
         */
        T value;

        /**
         * Once set, later signals are ignored, except that a late error goes to k4.a_2.q instead
         * of downstream.
         */
        boolean done;

        SingleElementSubscriber(q_2<? super T> actual, T defaultValue) {
            this.downstream = actual;
            this.defaultValue = defaultValue;
        }

        @Override
        public void a(Throwable t) {
            if (done) {
                k4.a_2.q(t);
                return;
            }
            done = true;
            // Marking upstream as CANCELLED makes f() report true after termination.
            upstream = h4.f_2.CANCELLED;
            downstream.a(t);
        }

        @Override
        public void b() {
            if (done) {
                return;
            }
            done = true;
            upstream = h4.f_2.CANCELLED;
            T v = value;
            // Cleared before emitting so the element is not held after completion.
            value = null;
            // An empty source falls back to defaultValue; with no default, NoSuchElementException
            // is signalled.
            if (v == null) {
                v = defaultValue;
            }
            if (v != null) {
                downstream.c(v);
            } else {
                downstream.a(new NoSuchElementException());
            }
        }

        @Override
        public void dispose() {
            upstream.cancel();
            upstream = h4.f_2.CANCELLED;
        }

        @Override
        public void e(T t) {
            if (done) {
                return;
            }

            // A stored value means this is the second element: cancel upstream and fail at once.
            if (value != null) {
                done = true;
                upstream.cancel();
                upstream = h4.f_2.CANCELLED;
                downstream.a(new IllegalArgumentException("Sequence contains more than one element!"));
                return;
            }

            value = t;
        }

        @Override
        public void g(kb.c_2 s) {
            if (h4.f_2.l(upstream, s)) {
                // Stored before downstream.d(this) so a dispose() made from there has an upstream
                // to cancel.
                upstream = s;
                downstream.d(this);
                // Requests without bound so a second element can arrive and be detected.
                s.f(Long.MAX_VALUE);
            }
        }

        @Override
        public boolean f() {
            return upstream == h4.f_2.CANCELLED;
        }
    }
}
