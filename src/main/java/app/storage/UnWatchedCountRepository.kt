package app.storage

import android.content.Context
import jp.qualalia.spica.nextviewer.api.response.UnWatchedCountResponse
import o3.o_2

/**
 * 未読件数レスポンスを提供するリポジトリ。
 */
class UnWatchedCountRepository(private val context: Context) {

    /**
     * 空の [UnWatchedCountResponse] を発行する。
     */
    fun loadUnWatchedCount(): o_2<UnWatchedCountResponse> = o_2.c { emitter ->
        emitter.c(UnWatchedCountResponse())
    }
}
