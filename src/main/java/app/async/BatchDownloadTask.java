/*
 * Walks the catalog entries read in the constructor. Each file missing from the output directory
 * (args[2]) is downloaded into a per-thread temp file and renamed into place. Every entry,
 * downloaded or already present, gets its local path recorded in the store and advances a progress
 * count published to the listener. The first DownloadException stops the loop, and its AppError
 * goes to onError.
 */
package app.async;

import app.bitmapfont.CatalogEntry;
import app.bitmapfont.ContentsIndex;
import app.bitmapfont.DataFactory;
import app.config.AppError;
import errors.DownloadException;
import files.HttpDownload;

import java.io.File;
import java.util.List;

/**
 * 배치 다운로드 태스크 - 모든 콘텐츠 파일을 일괄 다운로드
 */
public class BatchDownloadTask extends BackgroundTask<String, Integer, Boolean> {
    private ProgressCallback listener;
    private DataFactory store;
    private int completedCount;
    private List<CatalogEntry> entries;
    private AppError error = null;

    public BatchDownloadTask(DataFactory store, ProgressCallback listener) {
        this.listener = listener;
        this.store = store;

        ContentsIndex index = store.getIndex();
        this.entries = index.getFileInfos();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        String serverUrl = args[0];
        String macAddress = args[1];
        String outputDir = args[2];

        for (CatalogEntry fileInfo : entries) {
            if (isCancelled()) return null;
            String fileName = fileInfo.getFileName();
            String destPath = outputDir + "/" + fileName;
            File destFile = new File(destPath);

            // Files already present are not fetched again but still get a local path and count
            // toward progress.
            if (!destFile.exists()) {
                String destPathTmp = destPath + "_" + Thread.currentThread().getId() + "_tmp";
                File fileTmp = new File(destPathTmp);

                // A leftover temp file with the same thread-based name is removed so the download
                // starts from an empty file.
                if (fileTmp.exists()) {
                    fileTmp.delete();
                }

                HttpDownload dwn = new HttpDownload(serverUrl, fileName, macAddress);
                try {
                    dwn.downloadFile(destPathTmp, fileInfo.getSize());
                } catch (DownloadException e) {
                    error = e.getAppError();
                    return false;
                }

                if (fileTmp.exists()) {
                    // The rename happens only if the target is still absent; the delete then
                    // removes a temp file left behind when the rename was skipped or failed.
                    if (!destFile.exists()) {
                        fileTmp.renameTo(destFile);
                    }
                    fileTmp.delete();
                }
            }

            store.setLocalPath(fileName, destPath);

            // Checked before counting so a cancelled run publishes no progress for this file; e.g.
            // 10 entries with 3 already present still end at a count of 10 when not cancelled.
            if (isCancelled()) return null;
            completedCount++;
            publishProgress(completedCount);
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

    @Override
    protected void onProgressUpdate(Integer... count) {
        listener.onProgress(count[0]);
    }
}
