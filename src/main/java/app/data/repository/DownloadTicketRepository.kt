package app.data.repository

import app.book.ViewInfoRepository
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.api.response.ViewInformation

/** The ticket that lets the app download an episode's files. */
class DownloadTicketRepository(private val viewInfoRepository: ViewInfoRepository) {
    fun requestTicket(xid: String?): Single<ViewInformation> = viewInfoRepository.loadViewInfo(xid ?: "")
}
