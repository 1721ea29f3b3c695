package app.async;

import app.config.AppError;

/**
 * 인덱스 기반 태스크 콜백 인터페이스
 */
public interface IndexedCallback {
    /**
     * Invoked from onCancelled, not when the task begins.
     */
    void onStart();

    void onError(AppError error);

    void onSuccess();
}
