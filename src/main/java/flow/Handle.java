package flow;

/** A handle that a collect.Buffer2 is; it adds no members. */
public interface Handle {
}
