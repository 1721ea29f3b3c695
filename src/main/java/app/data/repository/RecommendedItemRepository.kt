/*
 * Passes recommendation requests straight to the remote source, with no caching or local fallback.
 */
package app.data.repository

import app.data.remote.RecommendedItemsRepository
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.api.response.RecommendedItem

/** The titles recommended after an episode. */
class RecommendedItemRepository(private val recommendedItemsRepository: RecommendedItemsRepository) {
    /**
     * The xid goes through unchanged, and any error reaches the subscriber from the remote Single.
     */
    fun fetchRecommendedItems(xid: String): Single<List<RecommendedItem>> =
        recommendedItemsRepository.getRecommendedItems(xid)
}
