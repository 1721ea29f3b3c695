/*
 * Joins the indexed container contract and Handle into one type.
 */
package collect;

import flow.Handle;

public interface Buffer2<T> extends IndexedContainer<T>, Handle {
}
