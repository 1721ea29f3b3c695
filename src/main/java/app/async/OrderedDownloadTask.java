/*
 * Downloads the cache's missing files in an order that starts at a chosen file and wraps around
 * the catalog, and lets resetStart change that order while the task runs. reorderFrom builds
 * pathMap and raises restartRequested under the object lock. downloadFiles checks that flag before
 * each file and throws RestartException, which doInBackground catches to take a fresh copy of
 * pathMap and start over. Each finished file is restored in the cache and announced through
 * onFileReady; the first failure ends the run with an AppError.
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
import java.util.LinkedHashMap;

/**
 * 순서 기반 다운로드 태스크 - 파일을 순서대로 다운로드하고 콜백 제공
 */
public class OrderedDownloadTask extends BackgroundTask<String, Integer, Boolean> {
    private DownloadCallback listener;
    private DataFactory store;
    private FileCache cache;
    /**
     * Maps file name to destination path in download order; reorderFrom replaces it as a whole.
     */
    private LinkedHashMap<String, String> pathMap;
    private AppError error = null;
    /**
     * Guarded by this object's lock; true means the order being downloaded is outdated.
     */
    private boolean restartRequested = false;

    public OrderedDownloadTask(String startFileName, DataFactory store, FileCache cache, DownloadCallback listener) {
        this.listener = listener;
        this.store = store;
        this.cache = cache;
        reorderFrom(startFileName);
    }

    /**
     * 시작 파일 기준으로 다운로드 순서 재정렬
     * 시작 파일부터 끝까지 순서대로, 다시 처음부터 해당 파일 직전까지
     */
    private void reorderFrom(String startFileName) {
        LinkedHashMap<String, String> uncached = cache.getMissingFiles();
        // Without a start file, the missing-file map is used in the order the cache returns it.
        if (startFileName == null) {
            pathMap = uncached;
            restartRequested = true;
            return;
        }

        ContentsIndex index = store.getIndex();
        int startIndex = index.fileInfoByName(startFileName).getIndex();
        int totalCount = index.getDepth();
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();

        // 시작 위치 이후 첫 미다운로드 파일을 찾고, 없으면 1부터 시작
        int wrapPoint = 1;
        // Worked example: depth 5, start index 3, missing files at indices 1 and 4. The scan finds
        // 4, so the order is 4, then 1 from the wrap loop over 0 to 3. If nothing is missing from
        // the start onward, wrapPoint stays 1.
        for (int i = startIndex; i <= totalCount; i++) {
            String fileName = store.fileNameAt(i);
            if (uncached.containsKey(fileName)) {
                wrapPoint = i;
                break;
            }
        }

        for (int i = wrapPoint; i <= totalCount; i++) {
            String fileName = store.fileNameAt(i);
            if (uncached.containsKey(fileName)) {
                ordered.put(fileName, uncached.get(fileName));
            }
        }
        for (int i = 0; i < wrapPoint; i++) {
            String fileName = store.fileNameAt(i);
            if (uncached.containsKey(fileName)) {
                ordered.put(fileName, uncached.get(fileName));
            }
        }
        pathMap = ordered;
        restartRequested = true;
    }

    private Boolean downloadFiles(String serverUrl, String macAddress, LinkedHashMap<String, String> order) {
        for (String fileName : order.keySet()) {
            synchronized (this) {
                // Checked before every file so a new start takes effect within one file; the
                // exception unwinds to doInBackground.
                if (restartRequested) throw new RestartException();
            }
            if (isCancelled()) return null;

            ContentsIndex index = store.getIndex();
            if (isCancelled()) return null;

            CatalogEntry fileInfo = index.fileInfoByName(fileName);
            String destPath = order.get(fileName);
            File destFile = new File(destPath);

            // Files already on disk are skipped with no onFileReady call.
            if (destFile.exists()){
                continue;
            }

            String destPathTmp = destPath + "_" + Thread.currentThread().getId() + "_tmp";
            File fileTmp = new File(destPathTmp);
            if (fileTmp.exists()) {
                fileTmp.delete();
            }

            if (isCancelled()) return null;

            HttpDownload dwn = new HttpDownload(serverUrl, fileName, macAddress);
            try {
                dwn.downloadFile(destPathTmp, fileInfo.getSize());
            } catch (DownloadException e) {
                error = e.getAppError();
                return false;
            } catch (OutOfMemoryError e) {
                error = new AppError(AppError.ErrorType.SYSTEM_ERROR, "200");
                return false;
            }

            fileTmp = new File(destPathTmp);
            if (fileTmp.exists()) {
                if (!destFile.exists()) {
                    fileTmp.renameTo(destFile);
                }
                // restore and onFileReady run whenever the temp file exists, even if the target
                // appeared meanwhile and the rename was skipped; onFileReady is called from within
                // doInBackground.
                cache.restore(fileName);
                listener.onFileReady(fileName);
                fileTmp.delete();
            }
        }
        return true;
    }

    public void resetStart(String startFileName) {
        synchronized (this) {
            reorderFrom(startFileName);
        }
    }

    @Override
    protected Boolean doInBackground(String... args) {
        String serverUrl = args[0];
        String macAddress = args[1];

        LinkedHashMap<String, String> currentOrder;
        synchronized (this) {
            // The copy gives downloadFiles a fixed map to iterate, and clearing the flag here
            // drops the one raised by the constructor's reorderFrom.
            currentOrder = new LinkedHashMap<>(pathMap);
            restartRequested = false;
        }

        // Loops only on RestartException; any return from downloadFiles, including null on cancel,
        // ends the task.
        while (true) {
            try {
                return downloadFiles(serverUrl, macAddress, currentOrder);
            } catch (RestartException e) {
                synchronized (this) {
                    currentOrder = new LinkedHashMap<>(pathMap);
                    restartRequested = false;
                }
            }
        }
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

    private static class RestartException extends RuntimeException {
    }
}
