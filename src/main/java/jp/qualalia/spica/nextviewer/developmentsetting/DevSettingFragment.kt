/*
 * Lets a developer pick the server environment from a list preference, stores the choice through
 * AppPrefs as a host prefix, and keeps the preference summary in step. On creation it loads the
 * preference XML, attaches the change listener, and then shows the stored prefix, treating a
 * missing one as "prod". Choosing prod clears the stored prefix, each named environment stores its
 * own key, and any other value opens a dialog that asks for a free prefix.
 */
package jp.qualalia.spica.nextviewer.developmentsetting

import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.config.AppPrefs
import resources.XmlRes

class DevSettingFragment : PreferenceFragment() {

  /**
   * Bound in onCreate, so neither summary method may run before that.
   */
  private lateinit var environmentText: ListPreference
  private val environmentKey = "env"
  /**
   * Maps list values to display labels. "free" has no case of its own, so selecting it reaches the
   * free-input branch.
   */
  private val environmentLabels = mapOf(
      "prod" to "本番環境",
      "stg" to "ステージング環境",
      "dev" to "dev環境",
      "feature" to "feature環境",
      "pre" to "pre環境",
      "local" to "local環境",
      "free" to "自由入力"
  )

  /**
   * Only rewrites the summary and saves nothing. A prefix that is not a listed key, such as one
   * typed freely, is shown as free input, so "qa" reads as qa.reader.example.
   */
  private fun updateSummary(env: String) {

    when (env) {
      "prod" -> {
        environmentText.summary = "現在の接続先環境は「本番環境 (reader.example)」です"
      }
      "stg" -> {
        val label = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "dev" -> {
        val label = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "feature" -> {
        val label = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "pre" -> {
        val label = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "local" -> {
        val label = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      else -> {
        environmentText.summary = "現在の接続先環境は「自由入力 (${env}.reader.example)」です"
      }
    }
  }

  /**
   * Saves the selection and updates the summary. In the free branch nothing is saved until OK is
   * pressed, so dismissing the dialog keeps the previous stored prefix.
   */
  private fun onEnvironmentSelected(env: String) {
    when (env) {
      "prod" -> {
        AppPrefs.clearDevHostName(activity)
        environmentText.summary = "現在の接続先環境は「本番環境 (reader.example)」です"
      }
      "stg" -> {
        AppPrefs.setDevHostName(activity, env)
        val label: String? = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "dev" -> {
        AppPrefs.setDevHostName(activity, env)
        val label: String? = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "feature" -> {
        AppPrefs.setDevHostName(activity, env)
        val label: String? = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "pre" -> {
        AppPrefs.setDevHostName(activity, env)
        val label: String? = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      "local" -> {
        AppPrefs.setDevHostName(activity, env)
        val label: String? = environmentLabels[env]
        environmentText.summary = "現在の接続先環境は「${label} (${env}.reader.example)」です"
      }
      else -> {
        val editText = EditText(activity)
        editText.hint = "接続先の環境のprefix"
        AlertDialog.Builder(activity)
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
              val freeHostPrefix = editText.text.toString()
              AppPrefs.setDevHostName(activity, freeHostPrefix)
              environmentText.summary = "現在の接続先環境は「自由入力 (${freeHostPrefix}.reader.example)」です"
            }
            .show()
      }
    }
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    addPreferencesFromResource(XmlRes.devSettingPreferences)


    this.environmentText = (findPreference(environmentKey) as ListPreference)
    environmentText.setOnPreferenceChangeListener { _, newValue ->
      onEnvironmentSelected(newValue as String)
      // Returning true lets the ListPreference accept the new value, even when the free-input
      // dialog is later dismissed.
      true
    }

    val hostName = AppPrefs.getDevHostName(activity)
    // When no host name is stored, the summary shows production.
    updateSummary(hostName ?: "prod")
  }
}
