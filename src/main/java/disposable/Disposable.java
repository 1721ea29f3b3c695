/*
 * Minimal contract for a releasable resource: dispose releases it, and isDisposed reports whether
 * that has happened.
 */
package disposable;

public interface Disposable {
    void dispose();
    boolean isDisposed();
}
