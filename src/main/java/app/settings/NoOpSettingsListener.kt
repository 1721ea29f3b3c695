/*
 * Implements ConfigEventListener with empty bodies, so every int, boolean, string and selection
 * callback returns without effect; it is also Serializable.
 */
package app.settings

import android.app.Activity
import jp.co.brirovia.android.nextviewer.core.ConfigEventListener
import java.io.Serializable

/**
 * A [ConfigEventListener] callback handler that
 * doesn't process any of its callbacks.
 */
class NoOpSettingsListener : ConfigEventListener, Serializable {
    override fun onIntSetting(activity: Activity, title: String, value: Int) {}
    override fun onBooleanSetting(activity: Activity, title: String, enabled: Boolean) {}
    override fun onSettingSelected(activity: Activity, title: String) {}
    override fun onStringSetting(activity: Activity, title: String, value: String) {}

    companion object
}
