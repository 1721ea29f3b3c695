package app.preference

import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup

/**
 * Makes each list setting of a settings screen show the entry that is chosen as its summary, and
 * keep it up to date when another one is picked.
 */
class PreferenceCustomizer {
    fun customize(fragment: PreferenceFragment) {
        fragment.preferenceScreen?.let { customizeGroup(it) }
    }

    private fun customizeGroup(group: PreferenceGroup) {
        for (i in 0 until group.preferenceCount) {
            when (val preference = group.getPreference(i)) {
                is PreferenceGroup -> customizeGroup(preference)
                is ListPreference -> {
                    preference.summary = preference.entry
                    val listener = preference.onPreferenceChangeListener
                    preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
                        val accepted = listener?.onPreferenceChange(pref, newValue) ?: true
                        if (accepted) {
                            val index = preference.findIndexOfValue(newValue as String)
                            pref.summary = if (index >= 0) preference.entries[index] else null
                        }
                        accepted
                    }
                }
            }
        }
    }
}
