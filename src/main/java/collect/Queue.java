/*
 * Joins the indexed container contract with Disposable, so queues can be disposed.
 */
package collect;

import disposable.Disposable;

public interface Queue<T> extends IndexedContainer<T>, Disposable {
}
