/*
 * Generic collection contract, in which take may throw RecommendedApiException.
 */
package collect;

import errors.RecommendedApiException;

public interface Container<T> {
    void clear();

    T take() throws RecommendedApiException;

    boolean remove(T id);

    boolean isEmpty();
}
