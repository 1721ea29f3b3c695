package disposable;

import i4.h_2;
import i4.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds child disposables. Once disposed it stays disposed, and anything added later is disposed
 * at once instead of being held.
 */
public final class CompositeDisposable implements Disposable, v3.b {

    /**
     * 列出disposable
     */
    k_2<Disposable> resources;

    /**
     * 是否已取消
     */
    volatile boolean disposed;

    /**
     * 添加
     * Adds the given Disposable to the container or
     * disposes it if the container has been disposed.
     *
     * @param disposable the Disposable to add
     * @return true if the operation succeeded, false if the container has been disposed
     */
    @Override
    public boolean a(Disposable disposable) {
        w3.b.d(disposable, "disposable is null");
        // The unlocked read of the volatile flag skips the lock once disposed. The re-check under
        // the lock closes the race with a concurrent dispose.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    k_2<Disposable> set = resources;
                    if (set == null) {
                        // The set is created lazily, including again after clear has set it to
                        // null.
                        set = new k_2<Disposable>();
                        resources = set;
                    }
                    set.a(disposable);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed, so the child is disposed here
        // rather than left unowned.
        disposable.dispose();
        return false;
    }

    /**
     * 删除并取消某个 disposable
     */
    @Override
    public boolean b(Disposable disposable) {
        // Only a child this container actually held is disposed; one that is absent is left
        // untouched.
        if (c(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     * 删除某个 disposable
     */
    @Override
    public boolean c(Disposable disposable) {
        w3.b.d(disposable, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            k_2<Disposable> set = resources;
            if (set == null || !set.e(disposable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 释放资源
     */
    public void clear() {
        if (disposed) {
            return;
        }
        k_2<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The set is swapped out under the lock and disposed outside it, so child dispose code
            // never runs while holding this lock. After clear the container stays usable.
            set = resources;
            resources = null;
        }

        disposeAll(set);
    }

    /**
     * 取消
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        k_2<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            // The flag is set inside the lock, so no later add can store a child.
            disposed = true;
            set = resources;
            resources = null;
        }

        disposeAll(set);
    }

    /**
     *  取消链接
     */
    void disposeAll(k_2<Disposable> set) {
        if (set == null) {
            return;
        }
        // Every child is disposed even if earlier ones throw. A single error is rethrown alone and
        // several are wrapped together.
        List<Throwable> errors = null;
        for (Object object : set.b()) {
            // Entries that are not Disposable are skipped.
            if (object instanceof Disposable) {
                try {
                    ((Disposable)object).dispose();
                } catch (Throwable ex) {
                    t3.b.b(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw h_2.d(errors.get(0));
            }
            throw new t3.a_2(errors);
        }
    }

    /**
     * 是否取消
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
