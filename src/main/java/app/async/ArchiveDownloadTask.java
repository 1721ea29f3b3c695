/*
 * Downloads two metadata files if they are absent, then fetches one archive into a per-thread
 * temporary file. On a retryable HTTP error it falls back to a second archive name, then renames
 * the result to a fixed cache path and loads it into the store. doInBackground sets targetPath
 * before calling downloadArchive. When every content file exists, it then marks the settings valid
 * and records a local path for each catalog entry. Failures become an AppError kept in a field and
 * handed to the listener in onPostExecute.
 */
package app.async;

import app.bitmapfont.CatalogEntry;
import app.bitmapfont.ContentsIndex;
import app.bitmapfont.DataFactory;
import app.config.AppError;
import app.config.FileUtils;
import errors.DownloadException;
import errors.ErrorCodeException;
import errors.HttpException;
import errors.ServerException;
import app.touch.HeaderCache;
import files.HttpDownload;
import files.Marker;

import java.io.File;
import java.util.List;

/**
 * 아카이브 다운로드 태스크
 * - 인덱스/정보 파일 다운로드
 * - 아카이브 다운로드 및 로드
 */
public class ArchiveDownloadTask extends BackgroundTask<String, Integer, Boolean> {
    private ArchiveCallback listener;
    private DataFactory store;
    private HeaderCache settings;
    private int sessionId;
    /**
     * Set only when doInBackground catches a DownloadException; onPostExecute passes it to onError
     * when the result is false.
     */
    private AppError error = null;
    private String targetPath;

    public ArchiveDownloadTask(DataFactory store, HeaderCache settings, int sessionId, ArchiveCallback listener) {
        this.listener = listener;
        this.store = store;
        this.settings = settings;
        this.sessionId = sessionId;
    }

    /**
     * args[0] is the server URL and args[1] the MAC address; targetPath must already be set, as
     * doInBackground does before calling this.
     */
    private void downloadArchive(String... args) throws DownloadException {
        String serverUrl = args[0];
        String macAddress = args[1];
        String outputDir = settings.getCacheDirPath();

        String[] metaFiles = { "index.csv", "info.csv" };
        for (String fileName : metaFiles) {
            String filePath = outputDir + "/" + fileName;
            File metaFile = new File(filePath);
            // Metadata files already in the cache are not fetched again, and an HttpException for
            // either one is swallowed so the archive step still runs.
            if (!metaFile.exists()) {
                try {
                    HttpDownload dwn = new HttpDownload(serverUrl, fileName, macAddress);
                    dwn.downloadFile(outputDir + "/" + fileName, 0);
                } catch (HttpException e) {
                    // 메타 파일 다운로드 실패는 무시하고 계속 진행
                }
            }
        }

        // The thread id keeps temp names apart across threads, e.g. thread 42 gives
        // <cacheDir>/64kb_QVGA_h_42_tmp.
        String destPathTmp = outputDir + "/64kb_QVGA_h" + "_" + Thread.currentThread().getId() + "_tmp";

        if (!FileUtils.INSTANCE.fileExists(outputDir))
            throw new ErrorCodeException("105");

        if (isCancelled()) return;

        try {
            Marker mark = new Marker(serverUrl, "64kb_QVGA_h", macAddress);
            mark.addEntry(destPathTmp, 0);
        } catch (DownloadException e) {
            if (isCancelled()) return;

            // Only a retryable HttpException triggers one retry under the other archive name into
            // the same temp path; a failure of that retry, or any other exception, leaves this
            // method.
            if (e instanceof HttpException && ((HttpException) e).isRetryable()) {
                // 재시도 가능한 오류이면 대체 아카이브로 다시 시도
                Marker mark = new Marker(serverUrl, "apple_h", macAddress);
                mark.addEntry(destPathTmp, 0);
            } else {
                throw e;
            }
            
        }

        File fileTmp = new File(destPathTmp);
        // The temp file is moved to targetPath only if it exists; the load below runs against
        // targetPath in both cases.
        if (fileTmp.exists()) {
            fileTmp.renameTo(new File(targetPath));
        }

        if (isCancelled()) return;
        try {
            store.load(new File(targetPath), sessionId);
        } catch (Throwable exc) {
            throw new ServerException("500");
        }
    }

    @Override
    protected Boolean doInBackground(String... args) {
        // Local paths below are built from args[2], while the archive and metadata files go to the
        // cache directory taken from settings.
        String outputDir = args[2];
        targetPath = settings.getCacheDirPath() + "/64kb_QVGA_h";
        try {
            downloadArchive(args);
            if (isCancelled()) return null;

            // Validity and local paths are set only when this check passes; otherwise the task
            // still returns true.
            if (FileUtils.INSTANCE.allContentFilesExist(settings.getDataDirPath(), targetPath)) { // if every datafile exists, set cache locals
                settings.setValid(true);

                ContentsIndex index = store.getIndex();
                List<CatalogEntry> entries = index.getFileInfos();

                for (CatalogEntry fileInfo : entries) {
                    String fileName = fileInfo.getFileName();
                    String destPath = outputDir + "/" + fileName;
                    store.setLocalPath(fileName, destPath);
                }
            }

        } catch (DownloadException e) {
            error = e.getAppError();
            return false;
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
