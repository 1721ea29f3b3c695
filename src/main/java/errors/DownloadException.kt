package errors

import app.config.AppError

/**
 * A failed content download (files.HttpDownload and the app.async tasks). Unchecked, because the
 * Java tasks catch it around Kotlin calls that declare nothing. Each kind tells the error the user
 * is shown.
 */
abstract class DownloadException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {
    abstract val appError: AppError
}

/** A local failure with the app's code: 105 no cache directory, 301 no file, 302/304 no room, 303 wrong size. */
class ErrorCodeException(val code: String) : DownloadException(code) {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.CONTENT_CACHE_ERROR, code)
}

/** The content could not be read after it came (500: the header does not load). */
class ServerException(val code: String) : DownloadException(code) {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.BC_ERROR, code)
}

/** No connection, or it broke off (A001 to A009). */
class ConnectionException(val code: String, cause: Throwable?) : DownloadException(code, cause) {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.NETWORK_ERROR, code)
}

/** The content server answered with an HTTP status above 400. */
class ResponseCodeException(val responseCode: Int) : DownloadException(responseCode.toString()) {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.NETWORK_ERROR, responseCode.toString())
}

/** The request itself was refused. */
class RequestException(val code: String) : DownloadException(code) {
    override val appError: AppError
        get() = AppError(AppError.ErrorType.BC_ERROR, code)
}

/**
 * The content server refused the file: its body starts with "_ERROR_" and a four-character code,
 * e.g. "_ERROR_0401". 0401 is an expired ticket; 0404 names a file the server does not have, which
 * another name of the same file may still bring.
 */
class HttpException(message: String) : DownloadException(message) {
    val code: String = message.substringAfter("_ERROR_").trimEnd('\u0000', ' ', '\n')

    fun isRetryable(): Boolean = code == FILE_NOT_FOUND

    override val appError: AppError
        get() = if (code == TICKET_EXPIRED) AppError(AppError.ErrorType.TICKET_EXPIRED, code)
        else AppError(AppError.ErrorType.BC_ERROR, code)

    companion object {
        const val TICKET_EXPIRED = "0401"
        const val FILE_NOT_FOUND = "0404"
    }
}
