package app.async;

import app.config.AppError;

/**
 * 일반 태스크 콜백 인터페이스
 */
public interface TaskCallback {
    /**
     * Invoked from onCancelled, not when the task begins.
     */
    void onStart();

    void onError(AppError error);

    void onSuccess();
}
