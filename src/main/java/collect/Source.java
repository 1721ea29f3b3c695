/*
 * Narrows Container so that take declares no checked exception.
 */
package collect;

public interface Source<T> extends Container<T> {
    @Override
    T take();
}
