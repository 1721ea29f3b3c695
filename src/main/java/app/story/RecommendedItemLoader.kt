/*
 * Fetches recommended items for an xid only when the installed app version passes a threshold. It
 * takes the first emitted version file and compares the app's version name with that file's
 * recommend-API version. Only then does it return the repository request.
 */
package app.story

import android.content.Context
import app.config.AppVersion
import app.data.repository.RecommendedItemRepository
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFile
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository
import jp.qualalia.spica.nextviewer.api.response.RecommendedItem
import io.reactivex.Single
import io.reactivex.SingleSource

class RecommendedItemLoader(
    private val context: Context,
    private val recommendedItemRepository: RecommendedItemRepository,
    private val versionFileRepository: VersionFileRepository
) {

    fun getRecommendedItems(xid: String): Single<List<RecommendedItem>> {
        return versionFileRepository.versionFile.firstOrError()
            .flatMap { checkVersionAndFetch(xid, it) }
    }


    private fun checkVersionAndFetch(xid: String, versionFile: VersionFile): SingleSource<List<RecommendedItem>> {
        val appVersion = AppVersion.getVersionNameOrEmpty(context)

        // A positive comparison throws; inside flatMap this becomes an error of the returned
        // Single and no fetch is made.
        if (versionFileRepository.compareVersions(appVersion, versionFile.appVersionForRecommendApi) > 0) {
            throw Throwable()
        }

        return recommendedItemRepository.fetchRecommendedItems(xid)
    }
}
