/*
 * Downloads at most maxFiles catalog files in catalog order, starting at the file whose index
 * comes from settings.getVersion(). Files before the start are skipped. Each later file is fetched
 * into a per-thread temp file if missing, renamed into place, and recorded as a local path in the
 * store. The first DownloadException ends the run with false and its AppError.
 */
package app.async;

import app.bitmapfont.CatalogEntry;
import app.bitmapfont.ContentsIndex;
import app.bitmapfont.DataFactory;
import app.config.AppError;
import errors.DownloadException;
import app.touch.HeaderCache;
import files.HttpDownload;

import java.io.File;

/**
 * 부분 다운로드 태스크 - 기준 파일부터 N개 콘텐츠 파일 우선 다운로드
 */
public class PartialDownloadTask extends BackgroundTask<String, Integer, Boolean> {
    /**
     * Counts files taken from the start onward, whether downloaded or already present.
     */
    private static int maxFiles = 3;
    private TaskCallback listener;
    private DataFactory store;
    private HeaderCache settings;
    private AppError error;

    public PartialDownloadTask(DataFactory store, HeaderCache settings, TaskCallback listener) {
        this.listener = listener;
        this.store = store;
        this.settings = settings;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        String serverUrl = args[0];
        String macAddress = args[1];
        String outputDir = args[2];

        int offset = settings.getVersion();

        String setDefaultFile = store.fileNameAt(offset);
        ContentsIndex index = store.getIndex();

        int count = 0;
        boolean startReceived = false;
        // Example: with catalog a, b, c, d, e and the start at b, the loop processes b, c and d.
        // If no entry matches the start name, nothing is processed and the task still returns
        // true.
        for (CatalogEntry fileInfo : index.getFileInfos()) {
            if (isCancelled()) return null;
            if(setDefaultFile.equals(fileInfo.getFileName()))
                startReceived = true;

            if(!startReceived)
                continue;

            String fileName = fileInfo.getFileName();
            String destPath = outputDir + "/" + fileName;
            File destFile = new File(destPath);

            if (!destFile.exists()) {
                String destPathTmp = destPath + "_" + Thread.currentThread().getId() + "_tmp";
                File fileTmp = new File(destPathTmp);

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
                    // Rename only if the target is still absent; the delete clears a temp file
                    // that was not moved.
                    if (!destFile.exists()) {
                        fileTmp.renameTo(destFile);
                    }
                    fileTmp.delete();
                }
            }

            store.setLocalPath(fileName, destPath);

            ++count;
            if(count >= maxFiles)
                break;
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
