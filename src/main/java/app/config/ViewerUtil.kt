package app.config

import android.util.Log

/** Helpers of the viewer's state fragments. */
object ViewerUtil {
    /** Logs, at debug level, the method that calls it. */
    @JvmStatic
    fun logTrace() {
        Log.d("ViewerUtil", Throwable().stackTrace.getOrNull(1)?.toString() ?: "")
    }
}
