package app.domain.usecase

import app.data.repository.ContentsFileRepository
import app.data.repository.HeaderFileRepository
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

class DownloadFileCleaner(
    private val headerFileRepository: HeaderFileRepository,
    private val contentsFileRepository: ContentsFileRepository
) {
    /**
     * Header files are deleted before contents files. catalog fills the slot that StoryCatalog
     * fills with a bookId.
     */
    fun deleteStoryFiles(catalog: Int, formatType: FormatType, waNo: Int) {
        headerFileRepository.delete(catalog, formatType, waNo)
        contentsFileRepository.delete(catalog, formatType, waNo)
    }
}
