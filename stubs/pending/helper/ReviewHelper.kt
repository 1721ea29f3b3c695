/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package helper

import android.app.Activity

/** The in-app review prompt: the stand-in has no review service to ask, so the prompt fails. */
object ReviewHelper {
    fun requestReview(activity: Activity, onSuccess: () -> Unit, onFail: () -> Unit) {
        onFail()
    }
}
