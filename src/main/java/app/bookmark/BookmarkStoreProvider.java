package app.bookmark;

/** Where the user stopped reading each episode, kept on every page change. */
public final class BookmarkStoreProvider extends BookmarkStore {
    private static final BookmarkStoreProvider INSTANCE = new BookmarkStoreProvider();

    private BookmarkStoreProvider() {
        super("reading_positions");
    }

    public static BookmarkStoreProvider getInstance() {
        return INSTANCE;
    }
}
