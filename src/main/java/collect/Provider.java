/*
 * Declares a single accessor that hands out an Upstream of elements.
 */
package collect;

import stream.Upstream;

public interface Provider<T> {
    Upstream<T> getQueue();
}
