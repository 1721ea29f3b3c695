package stream;

/** The queue a collect.Provider hands out; it adds no members. */
public interface Upstream<T> {
}
