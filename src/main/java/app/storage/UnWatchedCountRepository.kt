package app.storage

import android.content.Context
import jp.qualalia.spica.nextviewer.api.response.UnWatchedCountResponse
import io.reactivex.Single

/**
 * 未読件数レスポンスを提供するリポジトリ。
 */
class UnWatchedCountRepository(private val context: Context) {

    /**
     * 空の [UnWatchedCountResponse] を発行する。
     */
    fun loadUnWatchedCount(): Single<UnWatchedCountResponse> = Single.create { emitter ->
        emitter.onSuccess(UnWatchedCountResponse())
    }
}
