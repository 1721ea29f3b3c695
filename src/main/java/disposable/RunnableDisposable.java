package disposable;

/**
 * Runs the Runnable once, on the first dispose.
 */
final class RunnableDisposable extends ReferenceDisposable<Runnable> {

    RunnableDisposable(Runnable value) {
        super(value);
    }

    @Override
    protected void release(Runnable value) {
        value.run();
    }
}
