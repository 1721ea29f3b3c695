package app.provider

import android.content.Context
import app.config.AppPrefs

/** Tells whether the viewer's settings were already made on this device. */
class ConfigProvider private constructor() {
    fun isPresent(ctx: Context): Boolean = AppPrefs.hasOperationType(ctx)

    companion object {
        private val instance = ConfigProvider()

        fun provide(): ConfigProvider = instance
    }
}
