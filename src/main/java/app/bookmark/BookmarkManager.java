package app.bookmark;

/** The user's bookmarks (the viewer's bookmark menu). */
public final class BookmarkManager extends BookmarkStore {
    private static final BookmarkManager INSTANCE = new BookmarkManager();

    private BookmarkManager() {
        super("bookmarks");
    }

    public static BookmarkManager getInstance() {
        return INSTANCE;
    }
}
