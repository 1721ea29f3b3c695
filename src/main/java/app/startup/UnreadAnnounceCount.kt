package app.startup

import android.content.Context
import app.data.repository.AnnounceRepository
import io.reactivex.Single

/** The number of announcements this installation has not read, for the announce tab's badge. */
class UnreadAnnounceCount(private val context: Context, private val announceRepository: AnnounceRepository) {
    fun getUnwatchedCount(): Single<Int> = announceRepository.getUnwatchedCount()
}
