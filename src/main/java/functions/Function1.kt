/*
 * Declares a function type taking one argument and returning R.
 */
package functions

public interface Function1<in P1, out R> : Function<R> {
    public operator fun invoke(p1: P1): R
}
