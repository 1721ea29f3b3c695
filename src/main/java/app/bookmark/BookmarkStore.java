package app.bookmark;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Places kept per episode (keyed by its unique id) in a preferences file of their own:
 * BookmarkManager keeps the user's bookmarks, BookmarkStoreProvider the reading positions.
 */
public class BookmarkStore {
    private final String fileName;

    BookmarkStore(String fileName) {
        this.fileName = fileName;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /** The place kept for the id, or null. */
    public ReadingPositionEntry find(Context context, String id) {
        String value = prefs(context).getString(id, null);
        if (value == null) return null;
        String[] parts = value.split(",");
        return new ReadingPositionEntry(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    public void save(Context context, String id, int sceneNo, int stepNo) {
        prefs(context).edit().putString(id, sceneNo + "," + stepNo).apply();
    }

    public void remove(Context context, String id) {
        prefs(context).edit().remove(id).apply();
    }

    public boolean exists(Context context, String id) {
        return prefs(context).contains(id);
    }
}
