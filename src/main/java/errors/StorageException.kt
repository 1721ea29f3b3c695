package errors

import app.config.AppError

/** The cache has no room for the content of an episode (its total size from the header). */
class StorageException : DownloadException("302") {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.CONTENT_CACHE_ERROR, "302")
}
