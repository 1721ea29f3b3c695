package app.story2

import android.content.Context
import android.widget.Toast

/** A short toast with the given text. */
object ToastHelper {
    fun show(ctx: Context, text: String) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
    }
}
