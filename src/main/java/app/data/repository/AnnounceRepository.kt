package app.data.repository

import app.data.remote.UnwatchedCountRepository
import io.reactivex.Single

/** The number of announcements this installation has not seen yet. */
class AnnounceRepository(
    private val unwatchedCountRemoteDataSource: UnwatchedCountRepository,
    private val unwatchedCountLocalDataSource: app.storage.UnWatchedCountRepository
) {
    /** The server's count, or the local answer when the server can't be asked. */
    fun getUnwatchedCount(): Single<Int> =
        unwatchedCountRemoteDataSource.observeUnwatchedCount()
            .onErrorResumeNext { _: Throwable -> unwatchedCountLocalDataSource.loadUnWatchedCount() }
            .map { it.count ?: 0 }
}
