package app.story2

import android.view.View
import android.view.ViewTreeObserver

/** Runs block once the view has been laid out with a width and height. */
inline fun <T : View> T.afterMeasured(crossinline block: T.() -> Unit) {
    if (measuredWidth > 0 && measuredHeight > 0) {
        block()
        return
    }
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                block()
            }
        }
    })
}
