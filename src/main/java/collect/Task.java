/*
 * Narrows Callable so that call returns T and throws no checked exception.
 */
package collect;

import java.util.concurrent.Callable;

public interface Task<T> extends Callable<T> {
    @Override
    T call();
}
