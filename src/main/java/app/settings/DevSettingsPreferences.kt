/*
 * Adds a developer category with a link to DevSettingActivity to the settings screen of
 * DataSettingActivity while developer mode is on. The category and the link are found by key
 * before being created, so repeated starts add no duplicates. Other activities are ignored, and
 * stopping does nothing.
 */
package app.settings

import android.app.Activity
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.content.Intent
import app.config.UrlConfig
import app.preference.PreferenceCustomizer
import app.request.NoOpViewerCallbacks
import jp.co.brirovia.android.nextviewer.core.DataSettingActivity
import jp.qualalia.spica.nextviewer.developmentsetting.DevSettingActivity
import resources.IdRes
import resources.StringRes
import java.io.Serializable

/**
 * [DataSettingActivity]の設定画面に開発者向けの接続先設定項目を追加する[NoOpViewerCallbacks]です。
 */
class DevSettingsPreferences : NoOpViewerCallbacks(), Serializable {
    /**
     * セットアップ時に、[Activity]へカテゴリリストアイテムやリンクのための[Preference]アイテムを追加し、
     * 接続先設定画面を提供します。
     * 開発者モードでない場合は、設定項目を追加しません。
     */
    override fun onActivityStarted(activity: Activity) {
        if (activity !is DataSettingActivity) return

        // The cast throws if the fragment with this id is missing or is not a PreferenceFragment.
        // The customizer runs on every start, even outside developer mode.
        val preferenceFragment =
            (activity.fragmentManager.findFragmentById(IdRes.settingFragment) as PreferenceFragment).also {
                PreferenceCustomizer().customize(it)
            }
        val screen = preferenceFragment.preferenceScreen
        // リスト区切りとなる<PreferenceCategory>アイテム
        val category = screen.findPreference(DEVELOPMENT_KEY)

        // Outside developer mode nothing is added, and entries added earlier are not removed.
        if (UrlConfig.isDeveloperMode()) {
            // 開発表示される<PreferenceCategory>リスト区切り
            val subCat =
                if (category is PreferenceCategory) category
                else PreferenceCategory(activity).apply {
                    setTitle(StringRes.developmentCategoryTitle)
                    key = DEVELOPMENT_KEY
                    // Order 100 places the category after preferences with lower order values.
                    order = 100
                    screen.addPreference(this)
                }

            // [DevSettingActivity]を開くリンクのためのリスト項目を用意する
            if (null == subCat.findPreference(HOST_KEY)) {
                Preference(activity).apply {
                    key = HOST_KEY
                    title = "接続先設定 [ZQ開発者向け]"
                    summary = "APIやサイト遷移時の接続先を切り替えます。"
                    onPreferenceClickListener =
                        Preference.OnPreferenceClickListener { pref -> openDevSettings(activity, pref) }
                    subCat.addPreference(this)
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    companion object {
        private const val DEVELOPMENT_KEY = "keyDevelopment"
        private const val HOST_KEY = "developmentSwitchingHost"

        /**
         * [DevSettingActivity]を開きます。
         */
        @JvmStatic
        internal fun openDevSettings(activity: Activity, preference: Preference): Boolean {
            activity.startActivity(Intent(activity, DevSettingActivity::class.java))

            // Returning true marks the click as handled.
            return true
        }
    }
}
