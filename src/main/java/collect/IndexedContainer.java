/*
 * Adds to Container a lookup from an int id to an index.
 */
package collect;

public interface IndexedContainer<T> extends Container<T> {
    int indexOf(int id);
}
