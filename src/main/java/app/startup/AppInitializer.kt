package app.startup

import android.content.Context
import com.squareup.picasso.Picasso

/**
 * Sets up, once per process, what the screens expect before they run: the Picasso instance that
 * the book and episode lists load their thumbnails with.
 */
object AppInitializer {
    private var initialized = false

    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        Picasso.setSingletonInstance(Picasso.Builder(context.applicationContext).build())
        initialized = true
    }
}
