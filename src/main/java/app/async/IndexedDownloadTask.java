/*
 * Downloads the files whose catalog indices are given, resolving each index to a name through the
 * store and each name to a destination through the file cache. Names the cache has no path for are
 * skipped, and existing files are left alone. Other files are fetched into a per-thread temp file,
 * renamed into place and restored in the cache. The first DownloadException or OutOfMemoryError
 * ends the run with false and an AppError for the listener.
 */
package app.async;

import app.bitmapfont.CatalogEntry;
import app.bitmapfont.ContentsIndex;
import app.bitmapfont.DataFactory;
import app.config.AppError;
import errors.DownloadException;
import files.FileCache;
import files.HttpDownload;

import java.io.File;
import java.util.List;

/**
 * 인덱스 기반 다운로드 태스크 - 지정된 인덱스 목록의 파일들을 다운로드
 */
public class IndexedDownloadTask extends BackgroundTask<String, Integer, Boolean> {
    private IndexedCallback listener;
    private DataFactory store;
    private FileCache cache;
    private boolean enablePriority;
    private List<Integer> fileIndices;
    private AppError error = null;

    public IndexedDownloadTask(List<Integer> fileIndices, DataFactory store, FileCache cache, boolean enablePriority, IndexedCallback listener) {
        this.fileIndices = fileIndices;
        this.listener = listener;
        this.store = store;
        this.enablePriority = enablePriority;
        this.cache = cache;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        if (isCancelled()) return null;

        String serverUrl = args[0];
        String macAddress = args[1];

        for (int fileIndex : fileIndices) {
            String fileName = store.fileNameAt(fileIndex);

            String destPath = cache.pathFor(fileName);
            // A null path from the cache means this file is skipped without an error.
            if (destPath == null) continue;

            try {
                File destFile = new File(destPath);
                if (!destFile.exists()) {
                    String destPathTmp = destPath + "_" + Thread.currentThread().getId() + "_tmp";
                    File fileTmp = new File(destPathTmp);

                    if (fileTmp.exists()) {
                        fileTmp.delete();
                    }

                    // The catalog entry is looked up only when a download is needed, to pass its
                    // size to downloadFile.
                    ContentsIndex index = store.getIndex();
                    CatalogEntry fileInfo = index.fileInfoByName(fileName);

                    HttpDownload dwn = new HttpDownload(serverUrl, fileName, macAddress);
                    dwn.downloadFile(destPathTmp, fileInfo.getSize());

                    if (fileTmp.exists()) {
                        // cache.restore runs only when this task performed the rename, not when
                        // the target appeared by other means during the download.
                        if (!destFile.exists()) {
                            fileTmp.renameTo(destFile);
                            cache.restore(fileName);
                        }
                        fileTmp.delete();
                    }
                }

            } catch (OutOfMemoryError e) {
                error = new AppError(AppError.ErrorType.SYSTEM_ERROR, "300");
                return false;
            } catch (DownloadException e) {
                error = e.getAppError();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (isCancelled()) return;
        if (result)
            listener.onSuccess();
        else listener.onError(error);
    }

    @Override
    protected void onCancelled() {
        listener.onStart();
    }
}
