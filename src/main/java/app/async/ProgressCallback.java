/*
 * Receives lifecycle events and the running count of processed files.
 */
package app.async;

import app.config.AppError;

/**
 * 진행률 콜백 인터페이스
 */
public interface ProgressCallback {
    void onStart();

    void onError(AppError error);

    void onSuccess();

    void onProgress(int current);
}
