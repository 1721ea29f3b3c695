package jp.co.brirovia.android.nextviewer.core

import android.app.Activity
import app.settings.NoOpSettingsListener
import java.io.Serializable

/**
 * Told when the user changes a viewer setting or opens a setting screen (intent extra
 * "param_config_event_listener"); title names the setting, e.g. "config_screen_rotation".
 */
interface ConfigEventListener : Serializable {
    fun onIntSetting(activity: Activity, title: String, value: Int)

    fun onBooleanSetting(activity: Activity, title: String, enabled: Boolean)

    fun onSettingSelected(activity: Activity, title: String)

    fun onStringSetting(activity: Activity, title: String, value: String)

    /** An activity that holds the listener of its intent. */
    interface ConfigProvider {
        fun getConfigEventListener(): ConfigEventListener?
    }

    companion object {
        /** The listener used when the intent names none: it does nothing. */
        fun createDefault(): ConfigEventListener = NoOpSettingsListener()

        /** The listener of the activity, or the default one. */
        fun getInstance(activity: Activity?): ConfigEventListener =
            (activity as? ConfigProvider)?.getConfigEventListener() ?: createDefault()
    }
}
