package app.async;

import app.config.AppError;

/**
 * 아카이브 다운로드 콜백 인터페이스
 */
public interface ArchiveCallback {
    /**
     * Invoked from onCancelled, not when the task begins.
     */
    void onStart();

    void onError(AppError error);

    void onSuccess();
}
