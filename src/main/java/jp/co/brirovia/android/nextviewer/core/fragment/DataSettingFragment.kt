/*
 * Builds the viewer settings screen from a preference resource and forwards setting changes to
 * ConfigEventListener. In onCreate, a HeaderCache read from the launching intent decides which of
 * two viewer categories is removed. It also decides which interval preference gets a click hook.
 * Change notifications are only received between onResume and onPause. Only three keys are
 * forwarded.
 */
package jp.co.brirovia.android.nextviewer.core.fragment

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.preference.Preference.OnPreferenceClickListener
import android.preference.PreferenceFragment
import app.request.ViewerPreferences
import app.touch.HeaderCache
import jp.co.brirovia.android.nextviewer.core.ConfigEventListener

class DataSettingFragment : PreferenceFragment(), OnSharedPreferenceChangeListener {

    /** {@inheritDoc}. */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this.activity
        val intent = activity.intent
        val eventListener: ConfigEventListener = ConfigEventListener.getInstance(activity)

        addPreferencesFromResource(ViewerPreferences.preferences)
        val prefScreen = preferenceScreen

        // as? yields null when the extra is absent or of another type; then neither category is
        // removed and no click hook is set, so both viewer categories stay on screen.
        val contentCache = intent.getSerializableExtra("param_content_manager") as? HeaderCache
        if (contentCache != null) {

            if (contentCache.isModeTwo) {
                // delete the category of the coma viewer.
                prefScreen.removePreference(prefScreen.findPreference("category_viewerComa"))
                // Returning false leaves the click unhandled, so the preference's own click
                // behaviour still runs after the event is reported.
                prefScreen.findPreference("DisplayIntervalPv").onPreferenceClickListener = OnPreferenceClickListener {
                    eventListener.onSettingSelected(activity, "config_display_interval_pv")
                    false
                }
            } else {
                // delete the category of the page viewer.
                prefScreen.removePreference(prefScreen.findPreference("category_viewerPage"))
                prefScreen.findPreference("DisplayInterval").onPreferenceClickListener = OnPreferenceClickListener {
                    eventListener.onSettingSelected(activity, "config_display_interval")
                    false
                }
            }
        }
    }

    /** {@inheritDoc}. */
    public override fun onPause() {
        super.onPause()
        // Unregistering here, paired with registering in onResume, stops change callbacks while
        // the screen is not in the foreground.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /** {@inheritDoc}. */
    public override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /** {@inheritDoc}. */
    public override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val activity = this.activity
        val eventListener: ConfigEventListener = ConfigEventListener.getInstance(activity)

        // Any other key is ignored.
        when (key) {
            "doVibe" -> {
                val value = sharedPreferences.getBoolean(key, false)
                eventListener.onBooleanSetting(activity, "config_do_vibration", value)
            }
            "DisplayInterval" -> {
                // The stored value is passed on as a string, not parsed; if the key was never set,
                // onStringSetting receives "2" (and "3" for the Pv key below).
                val index = sharedPreferences.getString(key, "2")!!
                eventListener.onStringSetting(activity, "config_display_interval", index)
            }
            "DisplayIntervalPv" -> {
                val index = sharedPreferences.getString(key, "3")!!
                eventListener.onStringSetting(activity, "config_display_interval_pv", index)
            }
        }
    }
}
