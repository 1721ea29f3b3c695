package app.config

import android.view.View

/** Shows the prevent-peeping pattern (and its preview and guards) at a given opacity. */
object PatternViewHelper {
    /** 0 is fully transparent and 1 opaque; a missing view is left alone. */
    @JvmStatic
    fun applyAlpha(view: View?, alpha: Float) {
        view?.alpha = alpha
    }
}
