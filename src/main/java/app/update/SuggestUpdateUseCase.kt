package app.update

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.comic.reader.LaunchFragment
import app.config.AppVersion
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFile
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository

/**
 * The viewer's update check before content is fetched. An app older than requiredAppVersion gets
 * the update prompt and no content; one older than latestAppVersion gets the prompt with the
 * choice to read on; otherwise, or when the version file can't be had, caching starts at once.
 */
class SuggestUpdateUseCase(
    private val context: Context,
    private val fragment: LaunchFragment,
    private val repository: VersionFileRepository,
) {
    private var subscription: Disposable? = null

    fun start() {
        stop()
        subscription = repository.versionFile
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onVersionFile(it) }, { fragment.startCaching() })
    }

    fun stop() {
        subscription?.dispose()
        subscription = null
    }

    private fun onVersionFile(versionFile: VersionFile) {
        stop()
        val current = AppVersion.getVersionNameOrEmpty(context)
        val required = isOlder(current, versionFile.requiredAppVersion)
        if (!required && !isOlder(current, versionFile.latestAppVersion)) {
            fragment.startCaching()
            return
        }
        val activity = fragment.activity ?: return
        fragment.dismissProgressDialog()
        val builder = AlertDialog.Builder(activity)
            .setMessage(versionFile.updateMessage)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(versionFile.updateUrl)))
                activity.finish()
            }
        if (!required) {
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> fragment.startCaching() }
        }
        builder.show()
    }

    private fun isOlder(current: String, version: String): Boolean = try {
        repository.compareVersions(version, current) > 0
    } catch (e: Exception) {
        false
    }
}
