package app.startup

import android.content.Context
import app.config.AppPrefs
import app.config.AppVersion
import io.reactivex.Observable
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFile
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository

/**
 * Reads the version file and tells whether this app must be updated (older than
 * requiredAppVersion), may be (older than latestAppVersion), or is current. On the way it keeps
 * whether this version may link to the web site (keyCanGoSite), by appVersionForWebSite.
 */
class VersionChecker(private val context: Context, private val versionFileRepository: VersionFileRepository) {

    enum class UpdateType { NONE, SUGGESTION, FORCED_UPDATE }

    fun checkForUpdate(): Observable<Pair<VersionFile, UpdateType?>> {
        return versionFileRepository.versionFile.map { versionFile ->
            val version = AppVersion.getVersionNameOrEmpty(context)
            AppPrefs.setBoolean(context, "keyCanGoSite",
                versionFileRepository.compareVersions(version, versionFile.appVersionForWebSite) <= 0)
            val updateType = when {
                versionFileRepository.compareVersions(versionFile.requiredAppVersion, version) > 0 -> UpdateType.FORCED_UPDATE
                versionFileRepository.compareVersions(versionFile.latestAppVersion, version) > 0 -> UpdateType.SUGGESTION
                else -> UpdateType.NONE
            }
            versionFile to updateType
        }
    }
}
