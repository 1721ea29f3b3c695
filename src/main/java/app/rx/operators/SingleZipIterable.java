package app.rx.operators;

import o3.s_2;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Same as SingleZipArray, but sources are first copied out of the Iterable. A null element or an
 * iteration failure errors downstream before anything is subscribed.
 */
public final class SingleZipIterable<T, R> extends o3.o_2<R> {

    final Iterable<? extends o3.s_2<? extends T>> sources;

    final u3.f_2<? super Object[], ? extends R> zipper;

    public SingleZipIterable(Iterable<? extends o3.s_2<? extends T>> sources, u3.f_2<? super Object[], ? extends R> zipper) {
        this.sources = sources;
        this.zipper = zipper;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void r(o3.q_2<? super R> observer) {
        s_2<? extends T>[] a = new s_2[8];
        int n = 0;
        try {
            for (s_2<? extends T> element : sources) {
                if (element == null) {
                    v3.d_2.l(new NullPointerException("One of the sources is null"), observer);
                    return;
                }
                if (n == a.length) {
                    // When full, grows by a quarter: 8→10→12→15.
                    a = Arrays.copyOf(a, n + (n >> 2));
                }
                a[n++] = element;
            }
        } catch (Throwable ex) {
            t3.b.b(ex);
            v3.d_2.l(ex, observer);
            return;
        }

        // An empty Iterable signals NoSuchElementException instead of zipping nothing.
        if (n == 0) {
            v3.d_2.l(new NoSuchElementException(), observer);
            return;
        } else if (n == 1) {
            a[0].a(new j_2.a_2<>(observer, new ZipperApplier()));
            return;
        }

        // Reuses SingleZipArray's coordinator, so the counting and first-error rules are the same.
        SingleZipArray.ZipCoordinator<T, R> parent = new SingleZipArray.ZipCoordinator<T, R>(observer, n, zipper);

        observer.d(parent);

        for (int i = 0; i < n; i++) {
            if (parent.f()) {
                return;
            }

            a[i].a(parent.subscribers[i]);
        }
    }

    final class ZipperApplier implements u3.f_2<T, R> {

        @Override
        public R apply(T t) throws y4.e_2 {
            return w3.b.d(zipper.apply(new Object[] { t }), "The zipper returned a null value");
        }

    }
}
