/*
 * Collects disposables so they can be disposed together, lazily holding them in a hash set guarded
 * by this object's monitor. Mutations check the volatile disposed flag before and after taking the
 * lock. clear empties the set but keeps the container usable, while dispose is terminal and makes
 * later adds dispose their argument at once. Both hand the detached set to disposeAll outside the
 * lock, so dispose callbacks never run while the monitor is held.
 */
package disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * 列出disposable
     */
    OpenHashSet<Disposable> resources;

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
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposable is null");
        // The first check skips the lock once disposed; the second catches a dispose that happened
        // while waiting for it.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = resources;
                    if (set == null) {
                        set = new OpenHashSet<Disposable>();
                        resources = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached only after dispose, so the caller's resource is still released.
        disposable.dispose();
        return false;
    }

    /**
     * 删除并取消某个 disposable
     */
    @Override
    public boolean remove(Disposable disposable) {
        // Disposes only if delete actually found the item; an unknown or already removed item is
        // left alone.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     * 删除某个 disposable
     */
    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = resources;
            if (set == null || !set.remove(disposable)) {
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
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            set = resources;
            // Nulling the field under the lock means a concurrent add starts a fresh set instead
            // of joining the one being disposed.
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
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            disposed = true;
            set = resources;
            resources = null;
        }

        disposeAll(set);
    }

    /**
     *  取消链接
     */
    void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Null slots in the key table are skipped because instanceof is false for null. Every item
        // is disposed before any error is thrown. Fatal errors rethrow at once, one error is
        // rethrown through wrapOrThrow, and several become a CompositeException.
        for (Object object : set.keys()) {
            if (object instanceof Disposable) {
                try {
                    ((Disposable)object).dispose();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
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
