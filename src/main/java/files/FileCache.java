package files;

import app.bitmapfont.CatalogEntry;
import app.bitmapfont.DataFactory;
import app.touch.HeaderCache;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Resolves catalog paths to files under the data directory, joined with "/".
 */
public class FileCache {
    private DataFactory storage;
    private HeaderCache environment;
    private String root;

    public FileCache(DataFactory storage, HeaderCache environment) {
        this.storage = storage;
        this.environment = environment;
        // The root is read once, so later changes to the data directory are not seen.
        this.root = environment.getDataDirPath();
    }

    /** Where the files lie and how they are fetched (the ticket, the obfuscated id, the episode's id). */
    public HeaderCache getEnvironment() {
        return environment;
    }

    // Проверка отсутствующих файлов
    public LinkedHashMap<String, String> getMissingFiles() {
        // Keeps catalog order and maps the relative path to the full path. Duplicate paths
        // collapse into one key.
        LinkedHashMap<String, String> missing = new LinkedHashMap<>();

        for (CatalogEntry entry : storage.getIndex().getFileInfos()) {
            String relativeUrl = entry.getFileName();
            String fullPath = root + "/" + relativeUrl;

            File file = new File(fullPath);
            if (!file.exists()) {
                missing.put(relativeUrl, fullPath);
            }
        }

        return missing;
    }

    // Путь к локальному файлу, если в хранилище его ещё нет
    public String pathFor(String pageUrl) {
        // Returns null when storage already has the page. Otherwise it returns the path whether or
        // not the file exists.
        if (storage.find(pageUrl) == null) {
            return root + "/" + pageUrl;
        } else {
            return null;
        }
    }

    // Проверить, все ли файлы есть на диске
    public boolean isComplete() {
        // An empty catalog counts as complete.
        for (CatalogEntry entry : storage.getIndex().getFileInfos()) {
            String fullPath = root + "/" + entry.getFileName();
            if (!new File(fullPath).exists()) {
                return false;
            }
        }

        return true;
    }

    public void remove(String pageUrl) {
    }

    // Передать в хранилище пути файлов, которые уже есть на диске
    public void restoreAll() {
        for (CatalogEntry entry : storage.getIndex().getFileInfos()) {
            String relativeUrl = entry.getFileName();
            String fullPath = root + "/" + relativeUrl;

            if (new File(fullPath).exists()) {
                storage.setLocalPath(relativeUrl, fullPath);
            }
        }
    }

    public void restore(String key) {
        String fullPath = root + "/" + key;
        // Unlike restoreAll, this stores the path without checking that the file exists.
        storage.setLocalPath(key, fullPath);
    }
}
