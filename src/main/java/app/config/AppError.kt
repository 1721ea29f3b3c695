/*
 * Represents an application error as a category plus an optional code, and each category carries
 * the id of a string resource. The class is Serializable so instances can travel where
 * serialization is required.
 */
package app.config

import app.request.ResString
import java.io.Serializable

class AppError @JvmOverloads constructor(val type: ErrorType, val code: String? = null) : Serializable {
    fun hasCode(): Boolean = (code != null)

    /**
     * Identity comparison is enough because each enum constant is a single instance.
     */
    fun isNetworkError(): Boolean = type === ErrorType.NETWORK_ERROR

    /**
     * ErrorType provides a unified way to categorize errors occurred in the application.
     */
    enum class ErrorType(val resourceId: Int) {
        LAUNCH_ERROR(ResString.launch_error), BC_ERROR(ResString.bc_error), TICKET_EXPIRED(ResString.ticket_expired), NETWORK_ERROR(ResString.network_error), CONTENT_CACHE_ERROR(ResString.content_cache_error), LAUNCH_OFFLINE_ERROR(ResString.launch_offline_error), SYSTEM_ERROR(ResString.system_error)
    }

    companion object
}
