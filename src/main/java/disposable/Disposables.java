package disposable;

public final class Disposables {

    public static Disposable fromRunnable(Runnable run) {
        w3.b.d(run, "run is null");
        return new e_2(run);
    }


    /**
     * Returns a shared instance, while empty() builds a new one on every call.
     */
    public static Disposable disposed() {
        return v3.d_2.INSTANCE;
    }

    public static Disposable empty() {
        return fromRunnable(w3.a_2.b_4);
    }
}
