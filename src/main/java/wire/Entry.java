package wire;

/**
 * One entry of a Section. Section only holds entries in its list, so an entry has no fields yet.
 */
public final class Entry {
}
