/*
 * Receives task lifecycle events, plus each file name once its download finishes.
 */
package app.async;

import app.config.AppError;

/**
 * 다운로드 태스크 콜백 인터페이스
 */
public interface DownloadCallback {
    void onStart();

    void onError(AppError error);

    void onSuccess();

    void onFileReady(String fileName);
}
