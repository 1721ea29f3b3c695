/*
 * Downloads the files for one checkId into per-checkId folders under the app cache and emits a
 * loaded DataFactory through a Single. On subscription, performDownload prepares the HeaderCache
 * folders and fetches index.csv and info.csv if they are absent. It then fetches the "64kb_QVGA_h"
 * header into a per-thread temp file and moves it into place. It loads the DataFactory from that
 * header at startPage and checks free space against the index's total size. Finally it maps each
 * listed file to a local path and attaches a FileCache built over the configured HeaderCache.
 */
package app.data.remote

import android.content.Context
import app.bitmapfont.DataFactory
import errors.StorageException
import errors.ErrorCodeException
import errors.HttpException
import errors.ServerException
import files.FileCache
import files.HttpDownload
import files.Marker
import io.reactivex.Single
import io.reactivex.SingleEmitter
import app.touch.HeaderCache
import app.config.FileUtils
import java.io.File

class ContentDownloadRepository(private val context: Context) {

    /**
     * Each download nests a checkId folder under these roots, e.g. checkId "abc" uses
     * <cache>/header/abc and <cache>/content/abc. Repeated runs for one checkId therefore reuse
     * the same folders.
     */
    private val headerDirPath = context.cacheDir.toString() + "/header"
    private val contentDirPath = context.cacheDir.toString() + "/content"

    fun downloadTicketFiles(ticket: String, obfuid: String, checkId: String, startPage: Int): Single<DataFactory> {
        val headerDownloadDirPath = headerDirPath + "/" + checkId
        val contentDownloadDirPath = contentDirPath + "/" + checkId
        // Nothing runs until subscription, and each subscription repeats the whole sequence on the
        // subscribing thread.
        return Single.create<DataFactory> { emitter ->
            performDownload(headerDownloadDirPath, ticket, obfuid, startPage, contentDownloadDirPath, checkId, emitter)
        }
    }

    private fun performDownload(headerDownloadDirPath: String, ticket: String, obfuid: String, startPage: Int, contentDownloadDirPath: String, checkId: String, emitter: SingleEmitter<DataFactory>) {
        val streamWriter = HeaderCache()
        streamWriter.setCacheDir(headerDownloadDirPath)
        streamWriter.setDataDir(contentDownloadDirPath)
        streamWriter.ensureDirs()
        // Only missing files are fetched, so files left by an earlier run are reused. An
        // HttpException is ignored and the loop moves on; any other failure ends the Single with
        // that error.
        for (fileName in arrayOf("index.csv", "info.csv")) {
            if (!File("$headerDownloadDirPath/$fileName").exists()) {
                try {
                    HttpDownload(ticket, fileName, obfuid).downloadFile("$headerDownloadDirPath/$fileName", 0)
                } catch (e: Throwable) {
                    if (e !is HttpException) {
                        emitter.onError(e)
                        return
                    }
                }
            }
        }
        // The thread id keeps concurrent runs on different threads from writing the same temp
        // file, e.g. thread 12 writes ".../64kb_QVGA_h_12_tmp".
        val tmpHeaderFilePath = headerDownloadDirPath + "/64kb_QVGA_h_" + Thread.currentThread().id + "_tmp"
        if (!FileUtils.fileExists(headerDownloadDirPath)) {
            emitter.onError(ErrorCodeException("105"))
            return
        }
        // A retryable HttpException leads to the "apple_h" entry being written to the same temp
        // path. A non-retryable one is emitted as is, and an ErrorCodeException is reported as
        // StorageException.
        try {
            Marker(ticket, "64kb_QVGA_h", obfuid).addEntry(tmpHeaderFilePath, 0)
        } catch (e: Throwable) {
            if (e is HttpException) {
                if (!e.isRetryable()) {
                    emitter.onError(e)
                    return
                }
                // Fall back to the alternative header file
                Marker(ticket, "apple_h", obfuid).addEntry(tmpHeaderFilePath, 0)
            } else if (e is ErrorCodeException) {
                if (!emitter.isDisposed) {
                    emitter.onError(StorageException())
                }
                return
            }
        }
        val headerFile = File(tmpHeaderFilePath)
        val headerFilePath = "$headerDownloadDirPath/64kb_QVGA_h"
        // If no temp file was produced, the load below reads whatever header already sits at the
        // final path.
        if (headerFile.exists()) {
            headerFile.renameTo(File(headerFilePath))
        }
        val downloadData = DataFactory()
        try {
            // Any load failure, whatever its type, is reported as ServerException("500").
            downloadData.load(File(headerFilePath), startPage)
        } catch (e: Throwable) {
            emitter.onError(ServerException("500"))
            return
        }
        val fileInfo = downloadData.index
        val size = fileInfo.totalSize()
        val diskCacheDir = context.cacheDir.toString()
        // The index's total size is checked against free space in the cache folder before any
        // content path is assigned.
        if (!FileUtils.hasFreeSpace(diskCacheDir, size, 0.9f)) {
            if (!emitter.isDisposed) {
                emitter.onError(StorageException())
            }
            return
        }
        // Every file named in the index gets a local path directly under the checkId content
        // folder.
        for (fileData in fileInfo.fileInfos) {
            val name = fileData.fileName
            downloadData.setLocalPath(name, "$contentDownloadDirPath/$name")
        }
        // The HeaderCache gets the same ticket, obfuid and checkId used for this download before
        // it is wrapped, so the FileCache handed to subscribers carries them.
        streamWriter.tag = ticket
        streamWriter.label = obfuid
        streamWriter.uniqueID = checkId
        downloadData.ticket = FileCache(downloadData, streamWriter)
        emitter.onSuccess(downloadData)
    }
}
